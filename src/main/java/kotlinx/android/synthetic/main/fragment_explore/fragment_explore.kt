/*
 * Extension properties on Fragment find tvTitle, rvMain and llScan inside the fragment's view on
 * each read; requireView() throws IllegalStateException when the fragment has no view.
 */
package kotlinx.android.synthetic.main.fragment_explore

import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.renvovan.rainbowchat.R

val Fragment.tvTitle: TextView get() = requireView().findViewById(R.id.tvTitle)
val Fragment.rvMain: RecyclerView get() = requireView().findViewById(R.id.rvMain)
val Fragment.llScan: LinearLayout get() = requireView().findViewById(R.id.llScan)
