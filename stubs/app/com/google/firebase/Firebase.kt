// Stand-in for Firebase's entry point (com.google.firebase:firebase-common, not served here): the
// Remote Config stand-in hangs its extension property off it.
package com.google.firebase

object Firebase
