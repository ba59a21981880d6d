// Stand-in for React Native's release levels (React Native's runtime is native code, which a JVM can't run).
package com.facebook.react.common

enum class ReleaseLevel { STABLE }
