// Stand-in for the page transformer library of this package, which no registry serves: a plain
// fade and shrink of each page by its distance from the centre.
package com.pager.transforms.base

import android.support.v4.view.ViewPager
import android.view.View

class PageEffectTransformer : ViewPager.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        val visible = 1f - Math.min(1f, Math.abs(position))
        page.alpha = visible
        page.scaleX = 0.75f + 0.25f * visible
        page.scaleY = page.scaleX
    }
}
