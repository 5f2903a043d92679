// Stand-in for Firebase Analytics (Google's analytics service, not rebuilt here): the app only
// holds an instance, and nothing is sent anywhere.
package com.google.firebase.analytics

class FirebaseAnalytics
