// Stand-in for Firebase (Google's analytics service, not rebuilt here): the entry point the app
// reads its analytics from.
package com.google.firebase.ktx

object Firebase
