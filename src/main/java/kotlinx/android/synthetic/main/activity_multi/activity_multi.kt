/*
 * Extension properties on Activity that call findViewById on every read, with nothing cached; the
 * layout in use must hold each id with the declared view type.
 */
package kotlinx.android.synthetic.main.activity_multi

import android.app.Activity
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.renvovan.rainbowchat.R

val Activity.titleRight: Button get() = findViewById(R.id.titleRight)
val Activity.btnOk: Button get() = findViewById(R.id.btnOk)
val Activity.rvMain: RecyclerView get() = findViewById(R.id.rvMain)
