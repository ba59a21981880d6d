// Stand-in for React Native's font manager (React Native's runtime is native code, which a JVM can't
// run): loads a font resource and keeps it under its family name.
package com.facebook.react.common.assets

import android.content.Context
import android.graphics.Typeface

class ReactFontManager {
  val fonts = mutableMapOf<String, Typeface>()

  fun addCustomFont(context: Context, fontFamily: String, fontId: Int) {
    fonts[fontFamily] = context.resources.getFont(fontId)
  }

  companion object {
    val instance = ReactFontManager()
  }
}
