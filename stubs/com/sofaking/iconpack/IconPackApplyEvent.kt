// Stand-in for the icon pack library's event: tells icon pack users that the pack setting changed.
package com.sofaking.iconpack

class IconPackApplyEvent
