/*
 * Shows a ViewPager holding one page, the app icon, with PageEffectTransformer set, and in the
 * same setup call starts Main. The inner adapter inflates R.layout.it for each position, puts the
 * image into it and uses the inflated view itself as the page key, which isViewFromObject and
 * destroyItem rely on.
 */
package com.oblalin.island.ui.main

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.pager.transforms.base.PageEffectTransformer
import com.oblalin.island.R
import com.oblalin.island.ui.base.activity.BaseActivity

class Splash : BaseActivity() {

    override val layoutId: Int
        get() = R.layout.ma

    override fun setup(savedInstanceState: Bundle?) {
        val viewPager = findViewById<ViewPager>(R.id.pv)

        val images = listOf(R.mipmap.icon)
        viewPager.setAdapter(ImagePagerAdapter(images))

        viewPager.setPageTransformer(true, PageEffectTransformer())

        // Called right after the pager is set up, so Main starts without waiting for any page
        // interaction.
        launchMain()
    }

    private fun launchMain() {
        val intent = Intent(this, Main::class.java)
        // With CLEAR_TOP, if a Main is already in the task, the activities above it are removed
        // instead of stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    inner class ImagePagerAdapter(private val images: List<Int>) : PagerAdapter() {

        override fun getCount(): Int {
            return images.size
        }

        /**
         * Each page reports the same title, "TEST".
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return "TEST"
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // Pages are keyed by their own views, so identity comparison is the match
            // instantiateItem sets up.
            return view === `object`
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val inflater = LayoutInflater.from(this@Splash)
            val imageLayout = inflater.inflate(R.layout.it, container, false)

            val imageView = imageLayout.findViewById<ImageView>(R.id.iv)
            imageView.setImageResource(images[position])

            container.addView(imageLayout)

            return imageLayout
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // The cast holds because instantiateItem always returns the inflated view as the key.
            container.removeView(`object` as View)
        }


    }
}
