/*
 * Extension properties on Fragment look up rvTab, vpMain, ivBack and ivRefresh in the fragment's
 * view on every read, with no caching. They go through requireView(), so reading one before the
 * view is created or after it is destroyed throws IllegalStateException.
 */
package kotlinx.android.synthetic.main.fragment_zone

import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.renvovan.rainbowchat.R

val Fragment.rvTab: RecyclerView get() = requireView().findViewById(R.id.rvTab)
val Fragment.vpMain: ViewPager get() = requireView().findViewById(R.id.vpMain)
val Fragment.ivBack: ImageView get() = requireView().findViewById(R.id.ivBack)
val Fragment.ivRefresh: ImageView get() = requireView().findViewById(R.id.ivRefresh)
