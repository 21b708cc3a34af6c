/*
 * Extension properties that give an Activity typed access to its views by id. Every read calls
 * findViewById again and caches nothing, so repeated reads repeat the lookup. The declared types
 * are non-null, so the layout in use must contain each id with the matching view type. rvMain is
 * also declared in the activity_multi package, so a file can import only one of the two under that
 * name.
 */
package kotlinx.android.synthetic.main.activity_packet_info

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvovan.rainbowchat.R

val Activity.title_back: ImageView get() = findViewById(R.id.title_back)
val Activity.titleText: TextView get() = findViewById(R.id.titleText)
val Activity.titleGroup: LinearLayout get() = findViewById(R.id.titleGroup)
val Activity.rvMain: RecyclerView get() = findViewById(R.id.rvMain)
val Activity.tvWallet: TextView get() = findViewById(R.id.tvWallet)
val Activity.ivHead: ImageView get() = findViewById(R.id.ivHead)
val Activity.tvName: TextView get() = findViewById(R.id.tvName)
val Activity.tvContent: TextView get() = findViewById(R.id.tvContent)
val Activity.tvCount: TextView get() = findViewById(R.id.tvCount)
val Activity.tvTeam: TextView get() = findViewById(R.id.tvTeam)
val Activity.tvMoney: TextView get() = findViewById(R.id.tvMoney)
