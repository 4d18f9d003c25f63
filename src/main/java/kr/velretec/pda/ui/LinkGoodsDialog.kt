/*
 * Links a code that resolved to nothing to goods the user finds by name: a query dialog, a search
 * in the local master (then the server when the master has nothing), and a pick list. The pick is
 * stored through GoodsResolver.link, so the next scan of the same code resolves to those goods,
 * and handed back to the caller.
 */
package kr.velretec.pda.ui

import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import kr.velretec.pda.R
import kr.velretec.pda.db.BaroApi
import kr.velretec.pda.db.GoodsResolver
import kr.velretec.pda.db.LocalDb
import kr.velretec.pda.model.GoodsInfo
import kr.velretec.pda.scan.CodeParser
import kr.velretec.pda.util.toast
import kr.velretec.pda.util.won

object LinkGoodsDialog {

    fun show(act: AppCompatActivity, parsed: CodeParser.Parsed, onLinked: (GoodsInfo) -> Unit) {
        val et = EditText(act).apply { hint = act.getString(R.string.link_hint); isSingleLine = true }
        MaterialAlertDialogBuilder(act).setTitle(R.string.link_title)
            .setMessage(act.getString(R.string.link_msg, CodeParser.describe(parsed)))
            .setView(et)
            .setPositiveButton(R.string.link_search) { _, _ ->
                val q = et.text.toString().trim()
                if (q.isNotEmpty()) pickByName(act, q, R.string.link_pick) { GoodsResolver.link(parsed, it); onLinked(it) }
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /** 이름으로 상품 찾기(로컬 마스터, 없으면 서버) → 고른 상품을 onPick 으로. 이름찾기 버튼도 쓴다. */
    internal fun pickByName(act: AppCompatActivity, q: String, title: Int, onPick: (GoodsInfo) -> Unit) {
        act.lifecycleScope.launch {
            val found = LocalDb.i.searchMaster(q).ifEmpty {
                try { BaroApi.searchGoods(q) } catch (e: Exception) { act.toast(e.message ?: e.toString()); return@launch }
            }
            if (found.isEmpty()) { toast(act, R.string.link_none); return@launch }
            MaterialAlertDialogBuilder(act).setTitle(title)
                .setItems(found.map { "${it.name} ${it.spec} · ${won(it.salePrice)}".replace("  ", " ") }.toTypedArray()) { _, i ->
                    onPick(found[i])
                }
                .setNegativeButton(R.string.cancel, null).show()
        }
    }
}
