package com.oblalin.island.ui.base.activity

import android.app.Activity
import android.os.Bundle

/**
 * Shows the layout that a subclass names, then lets it set itself up.
 */
abstract class BaseActivity : Activity() {

    abstract val layoutId: Int

    abstract fun setup(savedInstanceState: Bundle?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        setup(savedInstanceState)
    }
}
