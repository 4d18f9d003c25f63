/*
 * Stores the handheld app's local data in SQLite: scan sessions and their lines, lookup caches, a
 * goods master for offline search, lookup history, label and stock scans, a QR-to-barcode map and
 * a key/value meta table. One instance is created once through init and then reached through I,
 * and each method opens writableDatabase or readableDatabase itself. Each line add, update or
 * delete refreshes the session's modified_at, which autoSendCandidates reads. Send attempts keep
 * state in the session's try_* columns and in meta keys ending in the session id. The goods master
 * is rebuilt by calling beginMasterLoad, then loadMasterBatch any number of times, then
 * finishMasterLoad.
 */
package kr.velretec.pda.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kr.velretec.pda.model.GoodsInfo
import kr.velretec.pda.model.HistoryItem
import kr.velretec.pda.model.Line
import kr.velretec.pda.model.Session
import kr.velretec.pda.model.Supplier
import kr.velretec.pda.util.startOfToday
import java.util.Calendar

/** 로컬 DB — 안드로이드 SQLite 직접. */
class LocalDb private constructor(ctx: Context) : SQLiteOpenHelper(ctx, "baro_pda.db", null, 9) {

    /* 세션 = 모드+거래처 단위 한 묶음. */
    override fun onCreate(db: SQLiteDatabase) {
        // onCreate builds the full version 9 schema at once, so a fresh install never runs
        // onUpgrade. The try_* columns stay NULL until a send attempt is recorded, and markSent
        // and clearAttempt set them back to NULL.
        db.execSQL("""CREATE TABLE session(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                mode TEXT NOT NULL,
                sup_code INTEGER NOT NULL,
                sup_name TEXT NOT NULL,
                created_at INTEGER NOT NULL,
                status TEXT NOT NULL DEFAULT 'OPEN',
                sent_at INTEGER,
                seq_from INTEGER,
                seq_to INTEGER,
                try_day INTEGER, try_time INTEGER, try_from INTEGER, try_to INTEGER, try_lines TEXT,
                modified_at INTEGER)""")

        // The line table has no foreign key to session, so every method that deletes sessions
        // removes their lines itself, deleting the lines first.
        db.execSQL("""CREATE TABLE line(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                session_id INTEGER NOT NULL,
                barcode TEXT NOT NULL,
                goods_code INTEGER NOT NULL DEFAULT 0,
                name TEXT NOT NULL,
                spec TEXT NOT NULL DEFAULT '',
                qty INTEGER NOT NULL,
                buy_price REAL NOT NULL,
                sale_price INTEGER NOT NULL,
                unit_name TEXT NOT NULL DEFAULT '',
                unit_qty INTEGER NOT NULL DEFAULT 1,
                tax INTEGER NOT NULL DEFAULT 0,
                is_master INTEGER NOT NULL DEFAULT 1,
                scan_code TEXT NOT NULL DEFAULT '',
                created_at INTEGER NOT NULL)""")
        // Every line lookup, count and total filters on session_id, so this index backs
        // SESSION_SELECT and listLines.
        db.execSQL("CREATE INDEX idx_line_session ON line(session_id)")

        // goods_cache is keyed by the scanned barcode, so two scans of different barcodes for one
        // goods_code give two rows.
        db.execSQL("""CREATE TABLE goods_cache(
                barcode TEXT PRIMARY KEY,
                goods_code INTEGER, goods_barcode TEXT, name TEXT, spec TEXT,
                bprice REAL, sprice INTEGER, stock REAL, tax INTEGER,
                sup_code INTEGER, sup_name TEXT, status INTEGER,
                unit_name TEXT, unit_qty INTEGER, updated_at INTEGER)""")

        db.execSQL("""CREATE TABLE supplier_cache(
                code INTEGER PRIMARY KEY,
                name TEXT NOT NULL,
                call_name TEXT NOT NULL DEFAULT '',
                last_used INTEGER NOT NULL DEFAULT 0)""")

        // history grows with each insert, and addHistory trims it to the newest 200 rows.
        db.execSQL("""CREATE TABLE history(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                barcode TEXT, name TEXT, sprice INTEGER, bprice REAL, bargain INTEGER, looked_at INTEGER)""")

        // These helpers use CREATE TABLE IF NOT EXISTS, so onCreate and onUpgrade share them
        // without clashing.
        createQrMap(db)
        createLabel(db)
        createMaster(db)
        createStock(db)
        createStoreCache(db)
    }

    /** 가게(거래처) 목록 캐시. */
    private fun createStoreCache(db: SQLiteDatabase) {
        // Same columns as supplier_cache, so putPartners, listPartners and touchPartner serve both
        // tables by taking the table name.
        db.execSQL("""CREATE TABLE IF NOT EXISTS store_cache(
                code INTEGER PRIMARY KEY,
                name TEXT NOT NULL,
                call_name TEXT NOT NULL DEFAULT '',
                last_used INTEGER NOT NULL DEFAULT 0)""")
    }

    /** 재고확인 기록 — 세션과 무관. */
    private fun createStock(db: SQLiteDatabase) {
        // stock_line rows have no session_id, so the session delete methods never touch them.
        db.execSQL("""CREATE TABLE IF NOT EXISTS stock_line(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                barcode TEXT NOT NULL,
                goods_code INTEGER NOT NULL DEFAULT 0,
                name TEXT NOT NULL DEFAULT '',
                qty INTEGER NOT NULL,
                sprice INTEGER NOT NULL DEFAULT 0,
                note TEXT NOT NULL DEFAULT '',
                created_at INTEGER NOT NULL)""")
    }

    /**
     * The steps are cumulative and run in order. A database at version 4 runs the <5 through <9
     * steps, adding scan_code, the try_* columns, stock_line, modified_at and store_cache.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) createQrMap(db)
        if (oldVersion < 3) createLabel(db)
        if (oldVersion < 4) createMaster(db)
        // SQLite needs a constant default to add a NOT NULL column, so existing lines get an empty
        // scan_code.
        if (oldVersion < 5) db.execSQL("ALTER TABLE line ADD COLUMN scan_code TEXT NOT NULL DEFAULT ''")
        if (oldVersion < 6) {
            listOf("try_day INTEGER", "try_time INTEGER", "try_from INTEGER",
                "try_to INTEGER", "try_lines TEXT")
                .forEach { db.execSQL("ALTER TABLE session ADD COLUMN $it") }
        }
        if (oldVersion < 7) createStock(db)
        if (oldVersion < 8) {
            // The backfill gives old sessions a non-NULL modified_at equal to their creation time.
            // A NULL fails the <= comparison in autoSendCandidates, so those sessions would never
            // be picked for auto send.
            db.execSQL("ALTER TABLE session ADD COLUMN modified_at INTEGER")
            db.execSQL("UPDATE session SET modified_at = created_at")
        }
        if (oldVersion < 9) createStoreCache(db)
    }

    /* 상품 마스터 전체 적재분 저장. */
    private fun createMaster(db: SQLiteDatabase) {
        // Built from MASTER_DDL, so the table that finishMasterLoad renames into place matches
        // the one built here.
        db.execSQL(MASTER_DDL.replace("%T", "goods_master"))
        // meta holds string values by key: master load time and count, plus the per-session
        // try_key_, try_body_ and try_n_ entries.
        db.execSQL("CREATE TABLE IF NOT EXISTS meta(k TEXT PRIMARY KEY, v TEXT)")
    }

    private fun createLabel(db: SQLiteDatabase) {
        // registered defaults to -1 until setLabelInfo writes a value.
        db.execSQL("""CREATE TABLE IF NOT EXISTS label_scan(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                barcode TEXT NOT NULL,
                name TEXT NOT NULL DEFAULT '',
                registered INTEGER NOT NULL DEFAULT -1,
                created_at INTEGER NOT NULL)""")
    }

    private fun createQrMap(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS qr_map(
                qr_key TEXT PRIMARY KEY,
                barcode TEXT NOT NULL,
                name TEXT NOT NULL DEFAULT '',
                sample TEXT NOT NULL DEFAULT '',
                created_at INTEGER NOT NULL)"""
        )
    }

    /**
     * A NULL text column reads as "", so text fields built from a cursor are never null.
     */
    private fun Cursor.str(c: String): String = getString(getColumnIndexOrThrow(c)) ?: ""
    private fun Cursor.int(c: String): Int = getInt(getColumnIndexOrThrow(c))
    private fun Cursor.long(c: String): Long = getLong(getColumnIndexOrThrow(c))
    private fun Cursor.dbl(c: String): Double = getDouble(getColumnIndexOrThrow(c))
    /**
     * intN and longN check isNull first, so NULL columns such as sent_at and seq_from become
     * Kotlin null instead of a number.
     */
    private fun Cursor.intN(c: String): Int? =
        getColumnIndexOrThrow(c).let { if (isNull(it)) null else getInt(it) }
    private fun Cursor.longN(c: String): Long? =
        getColumnIndexOrThrow(c).let { if (isNull(it)) null else getLong(it) }

    /**
     * The cnt and total columns exist only in SESSION_SELECT, so this works only on cursors from
     * queries built on it. try_lines is read raw so a NULL stays null.
     */
    private fun Cursor.toSession() = Session(
        long("id"), str("mode"), int("sup_code"), str("sup_name"), long("created_at"),
        str("status"), longN("sent_at"), intN("seq_from"), intN("seq_to"), int("cnt"), dbl("total"),
        intN("try_day"), intN("try_time"), intN("try_from"), intN("try_to"), getString(getColumnIndexOrThrow("try_lines"))
    )

    /**
     * is_master is stored as 0 or 1, and only 1 maps to true.
     */
    private fun Cursor.toLine() = Line(
        long("id"), long("session_id"), str("barcode"), int("goods_code"), str("name"), str("spec"),
        int("qty"), dbl("buy_price"), int("sale_price"), str("unit_name"), int("unit_qty"),
        int("tax"), int("is_master") == 1, long("created_at"), str("scan_code")
    )

    /* ── 세션 ─────────────────────────────────────────────── */
    fun createSession(mode: String, supCode: Int, supName: String): Long {
        // created_at and modified_at get the same instant, so a new session counts as last
        // modified at creation.
        val now = System.currentTimeMillis()
        return writableDatabase.insert("session", null, ContentValues().apply {
            put("mode", mode); put("sup_code", supCode); put("sup_name", supName)
            put("created_at", now); put("modified_at", now); put("status", "OPEN")
        })
    }

    /** 세션 수정시각 갱신 — 줄 추가/수정/삭제 때마다. 자동발송 판정 근거. */
    private fun touchSession(sessionId: Long) {
        // Called after addLine so the session's idle time for autoSendCandidates starts again.
        writableDatabase.execSQL("UPDATE session SET modified_at=? WHERE id=?", arrayOf(System.currentTimeMillis(), sessionId))
    }

    private fun touchSessionOfLine(lineId: Long) {
        // The subquery finds the session through the line row. That is why updateLine and
        // deleteLine call this before they change the line, since after a delete nothing would
        // match.
        writableDatabase.execSQL("UPDATE session SET modified_at=? WHERE id=(SELECT session_id FROM line WHERE id=?)", arrayOf(System.currentTimeMillis(), lineId))
    }

    /** 자동발송 대상 — 마지막 수정이 cutoff 이전인 열린 세션(줄 있는 것). */
    fun autoSendCandidates(cutoff: Long): List<Long> =
        readableDatabase.rawQuery(
            "SELECT s.id FROM session s WHERE s.status='OPEN' AND s.modified_at <= ? AND EXISTS(SELECT 1 FROM line l WHERE l.session_id=s.id) ORDER BY s.id",
            arrayOf(cutoff.toString())).use { c -> generateSequence { if (c.moveToNext()) c.getLong(0) else null }.toList() }

    /** 같은 모드+거래처의 열린 세션 중 since 이후 생성된 최신 것(기본: 오늘자). */
    fun findOpenSession(mode: String, supCode: Int, since: Long = startOfToday()): Session? =
        readableDatabase.rawQuery(
            SESSION_SELECT + " WHERE s.status='OPEN' AND s.mode=? AND s.sup_code=? AND s.created_at>=? ORDER BY s.id DESC LIMIT 1",
            arrayOf(mode, supCode.toString(), since.toString())
        ).use { if (it.moveToFirst()) it.toSession() else null }

    /**
     * Returns null when no row has this id. The row includes the cnt and total computed by
     * SESSION_SELECT.
     */
    fun getSession(id: Long): Session? = readableDatabase.rawQuery(
        SESSION_SELECT + " WHERE s.id=?", arrayOf(id.toString())
    ).use { if (it.moveToFirst()) it.toSession() else null }

    /** 열린 세션이 먼저. */
    fun listSessions(limit: Int = 100): List<Session> = readableDatabase.rawQuery(
        SESSION_SELECT + " ORDER BY CASE s.status WHEN 'OPEN' THEN 0 ELSE 1 END, s.id DESC LIMIT $limit", null
    ).use { c -> generateSequence { if (c.moveToNext()) c.toSession() else null }.toList() }

    /** 아직 안 보낸 일지(줄 있는 것) 개수. */
    fun openSessionCount(): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM session s WHERE s.status='OPEN' AND EXISTS(SELECT 1 FROM line l WHERE l.session_id=s.id)", null
    ).use { it.moveToFirst(); it.getInt(0) }

    /** 전송 성공 처리 — SENT + 시도정보 소거. 시도 중에 추가한 신규분(sentLineIds 밖)은 새 열린 세션으로 쪼개서 이관(같은 출처/모드). @return 이관된 줄수. */
    fun markSent(id: Long, seqFrom: Int, seqTo: Int, sentLineIds: List<Long>, inboxId: Long = 0L): Int {
        // Splitting off unsent lines and marking the session SENT happen in one transaction, so a
        // failure leaves both undone.
        val db = writableDatabase; db.beginTransaction()
        var moved = 0
        try {
            val s = getSession(id)
            val rest = if (s == null) emptyList() else listLines(id).filter { it.id !in sentLineIds }
            if (s != null && rest.isNotEmpty()) {
                val nid = db.insert("session", null, ContentValues().apply {
                    put("mode", s.mode); put("sup_code", s.supCode); put("sup_name", s.supName)
                    // The new session keeps the original created_at, so findOpenSession with
                    // today's default still finds it. modified_at is set to now, which restarts
                    // its auto-send wait.
                    put("created_at", s.createdAt); put("modified_at", System.currentTimeMillis()); put("status", "OPEN")
                })
                rest.forEach { db.execSQL("UPDATE line SET session_id=? WHERE id=?", arrayOf(nid, it.id)) }
                moved = rest.size
            }
            db.update("session", ContentValues().apply {
                put("status", "SENT")
                put("sent_at", System.currentTimeMillis())
                // When inboxId is positive it is stored in seq_from in place of seqFrom. seq_to
                // always takes seqTo.
                if (inboxId > 0) put("seq_from", inboxId) else put("seq_from", seqFrom)  // inbox.id 를 재사용
                put("seq_to", seqTo)
                putNull("try_day"); putNull("try_time"); putNull("try_from"); putNull("try_to"); putNull("try_lines")
            }, "id=?", arrayOf(id.toString()))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        // Returns 0 when the session is missing or every line was in sentLineIds.
        return moved
    }

    /** 전송 시도 정보 저장. */
    fun saveAttempt(id: Long, day: Int, time: Int, from: Int, to: Int, lineIds: List<Long>) {
        // Only the try_* columns change. The meta key and body used by saveSendAttempt are left
        // alone.
        writableDatabase.update("session", ContentValues().apply {
            put("try_day", day); put("try_time", time); put("try_from", from); put("try_to", to)
            // Ids are joined with commas, for example [4, 7] becomes "4,7", and an empty list is
            // stored as "".
            put("try_lines", lineIds.joinToString(","))
        }, "id=?", arrayOf(id.toString()))
    }

    /* 전송 멱등키 — meta 에 보존. 없거나 비었으면 null. */
    fun attemptKey(id: Long): String? =
        getMeta("try_key_$id").takeIf { !it.isNullOrBlank() }

    /**
     * The counter is kept per session in meta and starts at 1 on the first call. clearAttemptKey
     * leaves try_n_ in place, so numbering goes on across attempts, and only deleteSession removes
     * it.
     */
    fun nextAttemptNo(id: Long): Int {
        val n = (getMeta("try_n_$id")?.toIntOrNull() ?: 0) + 1
        setMeta("try_n_$id", n.toString())
        return n
    }

    /** 저장돼있던 본문(key 와 짝). 없으면 null. */
    fun attemptBody(id: Long): String? =
        getMeta("try_body_$id").takeIf { !it.isNullOrBlank() }

    /** key+본문 저장 + 시도정보(try_lines=스냅샷)를 한 트랜잭션으로. */
    fun saveSendAttempt(id: Long, key: String, lineIds: List<Long>, body: String) {
        // setMeta goes through the same writableDatabase, so the key, the body and the try_lines
        // snapshot commit or roll back together.
        val db = writableDatabase; db.beginTransaction()
        try {
            setMeta("try_key_$id", key); setMeta("try_body_$id", body)
            db.update("session", ContentValues().apply {
                // Only try_day and try_lines are set here. try_time, try_from and try_to keep
                // whatever they held before.
                put("try_day", 1); put("try_lines", lineIds.joinToString(","))
            }, "id=?", arrayOf(id.toString()))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Deletes only the key and body entries. The try_n_ counter stays.
     */
    fun clearAttemptKey(id: Long) =
        writableDatabase.execSQL("DELETE FROM meta WHERE k IN (?, ?)", arrayOf("try_key_$id", "try_body_$id"))

    /** 전송 시도 정보와 key·본문까지 모두 소거. */
    fun clearSendAttempt(id: Long) {
        // Resets the session columns first and then the meta key and body. The two steps are
        // separate statements, not one transaction.
        clearAttempt(id); clearAttemptKey(id)
    }

    /** 전송 시도 정보 소거(=미전송 모드로 리셋). */
    fun clearAttempt(id: Long) {
        // Only the try_* columns are set to NULL. status and the seq columns stay as they are.
        writableDatabase.update("session", ContentValues().apply {
            putNull("try_day"); putNull("try_time"); putNull("try_from"); putNull("try_to"); putNull("try_lines")
        }, "id=?", arrayOf(id.toString()))
    }

    /** 장부의 소속 거래처를 다른 거래처로 이전. 같은 모드+거래처의 열린 세션이 있으면 거기로 합치고 원래 세션은 삭제, 없으면 거래처만 바꿈. @return 최종 세션 id */
    fun moveSessionToSupplier(id: Long, mode: String, supCode: Int, supName: String): Long {
        // findOpenSession runs with its default since, so only today's open session for the new
        // mode and supplier is a merge target.
        val db = writableDatabase
        val target = findOpenSession(mode, supCode)
        db.beginTransaction()
        try {
            val finalId: Long
            // When the match is the session itself, the else branch just relabels it, so the
            // session is never deleted into itself.
            if (target != null && target.id != id) {
                // All lines are moved before the source session is deleted, so none are left
                // pointing at a missing session.
                db.execSQL("UPDATE line SET session_id=? WHERE session_id=?", arrayOf(target.id, id))
                db.delete("session", "id=?", arrayOf(id.toString()))
                finalId = target.id
            } else {
                // Only sup_code and sup_name change. The mode parameter is used only for the
                // lookup, and modified_at is not touched.
                db.update("session", ContentValues().apply { put("sup_code", supCode); put("sup_name", supName) }, "id=?", arrayOf(id.toString()))
                finalId = id
            }
            db.setTransactionSuccessful()
            return finalId
        } finally { db.endTransaction() }
    }

    fun deleteSentSessions() {
        // Lines go first because the subquery finds them through session rows that the next
        // statement deletes.
        writableDatabase.execSQL("DELETE FROM line WHERE session_id IN (SELECT id FROM session WHERE status='SENT')")
        writableDatabase.execSQL("DELETE FROM session WHERE status='SENT'")
    }

    /** 열린(OPEN) 세션과 그 줄을 모두 삭제. */
    fun deleteOpenSessions() {
        // Same order as deleteSentSessions: lines first, then the OPEN sessions they are found
        // through.
        writableDatabase.execSQL("DELETE FROM line WHERE session_id IN (SELECT id FROM session WHERE status='OPEN')")
        writableDatabase.execSQL("DELETE FROM session WHERE status='OPEN'")
    }

    /** since 이후 전송된 줄 — 최신 순. */
    fun sentLinesToday(mode: String, supCode: Int, since: Long): List<Line> =
        readableDatabase.rawQuery(
            "SELECT l.* FROM line l JOIN session s ON s.id = l.session_id WHERE s.status='SENT' AND s.mode=? AND s.sup_code=? AND s.sent_at >= ? ORDER BY l.id DESC",
            arrayOf(mode, supCode.toString(), since.toString())
        ).use { c -> generateSequence { if (c.moveToNext()) c.toLine() else null }.toList() }

    /** 해당 일자에 생성돼 전송된 일지(장부) 개수. day 는 yyyyMMdd(int). */
    fun sentCountOn(mode: String, supCode: Int, day: Int): Int {
        // Splits yyyyMMdd by arithmetic: day / 10000 is the year, (day / 100) % 100 - 1 is
        // Calendar's zero-based month, and day % 100 is the day of month. clear() removes the time
        // fields, so the result is local midnight.
        val cal = Calendar.getInstance().apply { clear(); set(day / 10000, (day / 100) % 100 - 1, day % 100) }
        // 86_400_000 ms is 24 hours, so the window is [midnight, next midnight), and created_at
        // decides which day a session counts for.
        val from = cal.timeInMillis; val to = from + 86_400_000L
        return readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM session WHERE status='SENT' AND mode=? AND sup_code=? AND created_at >= ? AND created_at < ?",
            arrayOf(mode, supCode.toString(), from.toString(), to.toString())
        ).use { it.moveToFirst(); it.getInt(0) }
    }

    /** ts 이전에 전송된 세션을 줄과 함께 영구 삭제. */
    fun deleteSentBefore(ts: Long) {
        // IFNULL turns a missing sent_at into 0, so a SENT session without one is deleted for any
        // positive ts. Lines are deleted first for the same reason as in deleteSentSessions.
        writableDatabase.execSQL("DELETE FROM line WHERE session_id IN (SELECT id FROM session WHERE status='SENT' AND IFNULL(sent_at,0) < ?)", arrayOf(ts))
        writableDatabase.execSQL("DELETE FROM session WHERE status='SENT' AND IFNULL(sent_at,0) < ?", arrayOf(ts))
    }

    /** 상품정보 조회 캐시 비우기(상품마스터와 별개). */
    fun clearGoodsCache() { writableDatabase.delete("goods_cache", null, null) }

    fun deleteSession(id: Long) {
        // All three meta entries for this session go, including the try_n_ counter that
        // clearAttemptKey keeps.
        writableDatabase.execSQL("DELETE FROM meta WHERE k IN (?, ?, ?)", arrayOf("try_key_$id", "try_n_$id", "try_body_$id"))
        writableDatabase.delete("line", "session_id=?", arrayOf(id.toString()))
        writableDatabase.delete("session", "id=?", arrayOf(id.toString()))
    }

    /** 생성 후 1시간 넘은 빈 열린 세션을 치운다(줄 있으면 보존). */
    fun deleteEmptySessions() {
        // The cutoff is now minus 3_600_000 ms, one hour. Only OPEN sessions older than that with
        // no lines are deleted, so they have no meta or lines to clean up.
        writableDatabase.execSQL(
            "DELETE FROM session WHERE status='OPEN' AND created_at < ? AND NOT EXISTS(SELECT 1 FROM line WHERE line.session_id=session.id)",
            arrayOf(System.currentTimeMillis() - 3_600_000L))
    }

    /* ── 줄 ──────────────────────────────────────────────── */
    fun addLine(l: Line): Long {
        // created_at is set from the clock here, so any createdAt in l is not used. insert returns
        // -1 if the row is rejected.
        val id = writableDatabase.insert("line", null, ContentValues().apply {
            put("session_id", l.sessionId); put("barcode", l.barcode); put("goods_code", l.goodsCode)
            put("name", l.name); put("spec", l.spec); put("qty", l.qty)
            put("buy_price", l.buyPrice); put("sale_price", l.salePrice)
            put("unit_name", l.unitName); put("unit_qty", l.unitQty); put("tax", l.tax)
            put("is_master", if (l.isMaster) 1 else 0); put("created_at", System.currentTimeMillis())
            put("scan_code", l.scanCode)
        })
        // The session is touched after the insert, so its modified_at is at or after the new
        // line's created_at.
        touchSession(l.sessionId)
        return id
    }

    /**
     * spec is written only when it is non-null. Passing null keeps the stored spec.
     */
    fun updateLine(id: Long, qty: Int, buyPrice: Double, salePrice: Int, spec: String? = null) {
        touchSessionOfLine(id)
        writableDatabase.update("line", ContentValues().apply {
            put("qty", qty); put("buy_price", buyPrice); put("sale_price", salePrice)
            if (spec != null) put("spec", spec)
        }, "id=?", arrayOf(id.toString()))
    }

    fun deleteLine(id: Long) {
        touchSessionOfLine(id)
        writableDatabase.delete("line", "id=?", arrayOf(id.toString()))
    }

    /**
     * Lines come back newest first. markSent uses this full list to find the unsent ones.
     */
    fun listLines(sessionId: Long): List<Line> = readableDatabase.rawQuery(
        "SELECT * FROM line WHERE session_id=? ORDER BY id DESC", arrayOf(sessionId.toString())
    ).use { c -> generateSequence { if (c.moveToNext()) c.toLine() else null }.toList() }

    /**
     * Same order as listLines, limited to one row, so this returns the most recently added line or
     * null when the session is empty.
     */
    fun lastLine(sessionId: Long): Line? = readableDatabase.rawQuery(
        "SELECT * FROM line WHERE session_id=? ORDER BY id DESC LIMIT 1", arrayOf(sessionId.toString())
    ).use { if (it.moveToFirst()) it.toLine() else null }

    /* ── 상품 조회 캐시 ──────────────────────────────────── */
    fun putGoods(g: GoodsInfo) {
        // CONFLICT_REPLACE swaps the whole row for this barcode and stamps updated_at with the
        // current time.
        writableDatabase.insertWithOnConflict("goods_cache", null, ContentValues().apply {
            put("barcode", g.barcode); put("goods_code", g.goodsCode); put("goods_barcode", g.goodsBarcode)
            put("name", g.name); put("spec", g.spec); put("bprice", g.buyPrice); put("sprice", g.salePrice)
            put("stock", g.stock); put("tax", g.tax); put("sup_code", g.supCode); put("sup_name", g.supName)
            put("status", g.status); put("unit_name", g.unitName); put("unit_qty", g.unitQty)
            put("updated_at", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** 캐시에서 조회. 없으면 null. */
    fun getGoods(barcode: String): GoodsInfo? = readableDatabase.rawQuery(
        "SELECT * FROM goods_cache WHERE barcode=?", arrayOf(barcode)
    ).use { if (!it.moveToFirst()) null else GoodsInfo(
        goodsCode = it.int("goods_code"), barcode = it.str("barcode"), goodsBarcode = it.str("goods_barcode"),
        name = it.str("name"), spec = it.str("spec"), buyPrice = it.dbl("bprice"), salePrice = it.int("sprice"),
        stock = it.dbl("stock"), tax = it.int("tax"), supCode = it.int("sup_code"), supName = it.str("sup_name"),
        status = it.int("status"), unitName = it.str("unit_name"), unitQty = it.int("unit_qty"),
        fromCache = true
    ) }

    /* ── 거래처(업체) 캐시 ──────────────────────────────────
       INSERT OR IGNORE + UPDATE 분리: UPSERT(ON CONFLICT DO UPDATE)는 SQLite 3.24 미만에서 지원되지 않는다.
       last_used 는 INSERT 에서만 0 — 신규=0·기존=보존. */
    fun putSuppliers(list: List<Supplier>) = putPartners("supplier_cache", list)

    /**
     * Suppliers come back with the most recently touched first, as described at listPartners.
     */
    fun listSuppliers(): List<Supplier> = listPartners("supplier_cache")

    /**
     * Sets last_used to now, which moves this supplier to the top of listSuppliers.
     */
    fun touchSupplier(code: Int) = touchPartner("supplier_cache", code)

    /** 가게(거래처) 캐시. */
    fun putStores(list: List<Supplier>) = putPartners("store_cache", list)
    /**
     * Same helpers as the supplier methods, pointed at store_cache.
     */
    fun listStores(): List<Supplier> = listPartners("store_cache")
    fun touchStore(code: Int) = touchPartner("store_cache", code)

    /**
     * The whole list is written in one transaction. Codes missing from the list are not deleted,
     * and if a code appears twice the later entry's name wins.
     */
    private fun putPartners(table: String, list: List<Supplier>) {
        val db = writableDatabase; db.beginTransaction()
        try {
            list.forEach {
                db.execSQL("INSERT OR IGNORE INTO $table(code, name, call_name, last_used) VALUES(?,?,?,0)",
                    arrayOf(it.code, it.name, it.callName))
                db.execSQL("UPDATE $table SET name=?, call_name=? WHERE code=?",
                    arrayOf(it.name, it.callName, it.code))
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Ordered by last_used newest first, then by name. Partners never touched keep 0, so they come
     * last in name order.
     */
    private fun listPartners(table: String): List<Supplier> =
        readableDatabase.rawQuery("SELECT * FROM $table ORDER BY last_used DESC, name", null).use { c ->
            generateSequence { if (c.moveToNext()) Supplier(c.int("code"), c.str("name"), c.str("call_name"), c.long("last_used")) else null }.toList()
        }

    /**
     * A code with no row updates nothing and no row is created.
     */
    private fun touchPartner(table: String, code: Int) =
        writableDatabase.execSQL("UPDATE $table SET last_used=? WHERE code=?", arrayOf(System.currentTimeMillis(), code))

    /* ── 조회 히스토리 ──────────────────────────────────── */
    fun addHistory(h: HistoryItem) {
        // bargain is written as NULL when absent, so intN reads it back as null in listHistory.
        writableDatabase.insert("history", null, ContentValues().apply {
            put("barcode", h.barcode); put("name", h.name); put("sprice", h.sprice)
            put("bprice", h.bprice); if (h.bargain != null) put("bargain", h.bargain) else putNull("bargain")
            put("looked_at", h.lookedAt)
        })
        // Keeps only the 200 highest ids after each insert, so the table never holds more than 200
        // rows.
        writableDatabase.execSQL("DELETE FROM history WHERE id NOT IN (SELECT id FROM history ORDER BY id DESC LIMIT 200)")
    }

    /**
     * Newest first. limit is put into the SQL as text.
     */
    fun listHistory(limit: Int = 50): List<HistoryItem> = readableDatabase.rawQuery(
        "SELECT * FROM history ORDER BY id DESC LIMIT $limit", null
    ).use { c -> generateSequence { if (c.moveToNext()) HistoryItem(
        c.str("barcode"), c.str("name"), c.int("sprice"), c.dbl("bprice"), c.intN("bargain"), c.long("looked_at")
    ) else null }.toList() }

    /**
     * Deletes every history row.
     */
    fun clearHistory() { writableDatabase.delete("history", null, null) }

    /* ── 상품 마스터(오프라인 검색) ──────── */
    private fun Cursor.toMaster() = GoodsInfo(
        goodsCode = int("goods_code"), barcode = str("barcode"), goodsBarcode = str("goods_barcode"),
        name = str("name"), spec = str("spec"), buyPrice = dbl("bprice"), salePrice = int("sprice"),
        stock = dbl("stock"), tax = int("tax"), supCode = int("sup_code"), supName = str("sup_name"),
        status = int("status"), unitName = str("unit_name"), unitQty = int("unit_qty").coerceAtLeast(1),
        fromMaster = true
    )

    /**
     * Exact match on the barcode primary key. unit_qty is raised to at least 1 by toMaster.
     */
    fun getMaster(barcode: String): GoodsInfo? = readableDatabase.rawQuery(
        "SELECT * FROM goods_master WHERE barcode=?", arrayOf(barcode)
    ).use { if (it.moveToFirst()) it.toMaster() else null }

    /** 이름 검색 — 공백으로 나눈 토큰(최대 4개) AND. LIKE 와일드카드는 이스케이프. */
    fun searchMaster(q: String, limit: Int = 40): List<GoodsInfo> {
        // Splits only on the space character, drops empty pieces and keeps the first four. For
        // example "  a_b  c " gives ["a_b", "c"].
        val words = q.trim().split(' ').filter { it.isNotBlank() }.take(4)
        // Empty or all-space input returns an empty list without running a query.
        if (words.isEmpty()) return emptyList()
        // One LIKE clause per token joined with AND, so every token must appear somewhere in name,
        // in any order.
        val where = words.joinToString(" AND ") { "name LIKE ? ESCAPE '!'" }
        // '!' is the escape character, so it is escaped first and then % and _. This makes "a_b"
        // become "%a!_b%", which matches a literal underscore.
        val args = words.map { "%" + it.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%" }.toTypedArray()
        // Only rows whose barcode equals goods_barcode or starts with '#' are searched. Results
        // are sorted by status descending, then shorter names, then name.
        return readableDatabase.rawQuery(
            "SELECT * FROM goods_master WHERE (barcode = goods_barcode OR barcode LIKE '#%') AND $where ORDER BY status DESC, length(name), name LIMIT $limit",
            args
        ).use { c -> generateSequence { if (c.moveToNext()) c.toMaster() else null }.toList() }
    }

    fun putMaster(g: GoodsInfo) {
        // Writes one row straight into the live goods_master, replacing any row with the same
        // barcode.
        writableDatabase.insertWithOnConflict("goods_master", null, ContentValues().apply {
            put("barcode", g.barcode); put("goods_code", g.goodsCode); put("goods_barcode", g.goodsBarcode)
            put("name", g.name); put("spec", g.spec); put("bprice", g.buyPrice); put("sprice", g.salePrice)
            put("stock", g.stock); put("tax", g.tax); put("sup_code", g.supCode); put("sup_name", g.supName)
            put("status", g.status); put("unit_name", g.unitName); put("unit_qty", g.unitQty)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /* 새 테이블(goods_master_new)에 배치로 적재 → 완료 뒤 교체.
       도중에 실패해도 기존 goods_master 는 그대로 남는다. */
    private fun ContentValues.fillMaster(g: GoodsInfo) {
        // The same column set as putMaster, so rows loaded in batches match rows written one at a
        // time.
        put("barcode", g.barcode); put("goods_code", g.goodsCode); put("goods_barcode", g.goodsBarcode)
        put("name", g.name); put("spec", g.spec); put("bprice", g.buyPrice); put("sprice", g.salePrice)
        put("stock", g.stock); put("tax", g.tax); put("sup_code", g.supCode); put("sup_name", g.supName)
        put("status", g.status); put("unit_name", g.unitName); put("unit_qty", g.unitQty)
    }

    fun beginMasterLoad() {
        // Drops any goods_master_new left from an earlier load that was not finished, so every
        // load starts empty.
        writableDatabase.execSQL("DROP TABLE IF EXISTS goods_master_new")
        writableDatabase.execSQL(MASTER_DDL.replace("%T", "goods_master_new"))
    }

    /**
     * Each batch is its own transaction, so a failed batch rolls back only its own rows. A barcode
     * repeated across batches keeps the last row.
     */
    fun loadMasterBatch(rows: List<GoodsInfo>) {
        val db = writableDatabase; db.beginTransaction()
        try {
            rows.forEach { db.insertWithOnConflict("goods_master_new", null,
                ContentValues().apply { fillMaster(it) }, SQLiteDatabase.CONFLICT_REPLACE) }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Must follow beginMasterLoad. Dropping the old table, renaming the new one and writing
     * master_at and master_count happen in one transaction. count is stored as given, not counted
     * from the table.
     */
    fun finishMasterLoad(count: Int) {
        val db = writableDatabase; db.beginTransaction()
        try {
            db.execSQL("DROP TABLE IF EXISTS goods_master")
            db.execSQL("ALTER TABLE goods_master_new RENAME TO goods_master")
            setMeta("master_at", System.currentTimeMillis().toString())
            setMeta("master_count", count.toString())
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Both read 0 when no load has finished or the stored value is not a number.
     */
    fun masterAt(): Long = getMeta("master_at")?.toLongOrNull() ?: 0L
    fun masterCount(): Int = getMeta("master_count")?.toIntOrNull() ?: 0

    /**
     * INSERT OR REPLACE overwrites the value for an existing key.
     */
    fun setMeta(k: String, v: String) {
        writableDatabase.execSQL("INSERT OR REPLACE INTO meta(k, v) VALUES(?, ?)", arrayOf(k, v))
    }
    /**
     * Returns null when the key is absent.
     */
    fun getMeta(k: String): String? = readableDatabase.rawQuery(
        "SELECT v FROM meta WHERE k=?", arrayOf(k)
    ).use { if (it.moveToFirst()) it.getString(0) else null }

    /* ── 라벨 스캔 ─────── */
    fun addLabel(barcode: String): Long =
        writableDatabase.insert("label_scan", null, ContentValues().apply {
            // name and registered are left at their table defaults of '' and -1.
            put("barcode", barcode); put("created_at", System.currentTimeMillis())
        })

    /**
     * Updates name and registered on an existing label row by id. An unknown id changes nothing.
     */
    fun setLabelInfo(id: Long, name: String, registered: Int) {
        writableDatabase.update("label_scan", ContentValues().apply {
            put("name", name); put("registered", registered)
        }, "id=?", arrayOf(id.toString()))
    }

    /**
     * registered holds the raw stored integer, -1 by default.
     */
    data class LabelItem(val id: Long, val barcode: String, val name: String, val registered: Int, val createdAt: Long)

    /**
     * Newest scans first.
     */
    fun listLabels(): List<LabelItem> = readableDatabase.rawQuery(
        "SELECT * FROM label_scan ORDER BY id DESC", null
    ).use { c -> generateSequence { if (c.moveToNext()) LabelItem(
        c.long("id"), c.str("barcode"), c.str("name"), c.int("registered"), c.long("created_at")
    ) else null }.toList() }

    /**
     * Deletes one label row by id.
     */
    fun deleteLabel(id: Long) { writableDatabase.delete("label_scan", "id=?", arrayOf(id.toString())) }

    /** 라벨 일괄 삭제. */
    fun deleteLabels(ids: List<Long>) {
        val db = writableDatabase; db.beginTransaction()
        // One transaction for all ids. Ids with no row are skipped without error.
        try { ids.forEach { db.delete("label_scan", "id=?", arrayOf(it.toString())) }; db.setTransactionSuccessful() }
        finally { db.endTransaction() }
    }

    /** 라벨 바코드 정정. */
    fun setLabelBarcode(id: Long, barcode: String) {
        // Only the barcode changes. name and registered stay as they were.
        writableDatabase.update("label_scan", ContentValues().apply { put("barcode", barcode) }, "id=?", arrayOf(id.toString()))
    }

    /**
     * Deletes every label row.
     */
    fun clearLabels() { writableDatabase.delete("label_scan", null, null) }

    /* ── 재고확인 ─ 세션과 무관한 줄 목록. */
    data class StockLine(val id: Long, val barcode: String, val goodsCode: Int, val name: String, val qty: Int, val sprice: Int, val note: String)

    /**
     * created_at is written but StockLine does not carry it.
     */
    fun addStock(barcode: String, goodsCode: Int, name: String, qty: Int, sprice: Int, note: String): Long =
        writableDatabase.insert("stock_line", null, ContentValues().apply {
            put("barcode", barcode); put("goods_code", goodsCode); put("name", name)
            put("qty", qty); put("sprice", sprice); put("note", note)
            put("created_at", System.currentTimeMillis())
        })

    /**
     * Newest first, while listStockInOrder returns the same rows in the order they were added.
     */
    fun listStock(): List<StockLine> = queryStock("ORDER BY id DESC")
    /** 추가 순서대로(id 오름). */
    fun listStockInOrder(): List<StockLine> = queryStock("ORDER BY id")

    /**
     * order is put into the SQL as text, and only the two fixed strings above are passed in.
     */
    private fun queryStock(order: String): List<StockLine> = readableDatabase.rawQuery(
        "SELECT * FROM stock_line $order", null
    ).use { c -> generateSequence { if (c.moveToNext()) StockLine(
        c.long("id"), c.str("barcode"), c.int("goods_code"), c.str("name"), c.int("qty"), c.int("sprice"), c.str("note")
    ) else null }.toList() }

    /** 확인수량 정정. */
    fun updateStockQty(id: Long, qty: Int) {
        // Only qty changes.
        writableDatabase.update("stock_line", ContentValues().apply { put("qty", qty) }, "id=?", arrayOf(id.toString()))
    }

    /**
     * One transaction for all ids. Ids with no row are skipped.
     */
    fun deleteStock(ids: List<Long>) {
        val db = writableDatabase; db.beginTransaction()
        try { ids.forEach { db.delete("stock_line", "id=?", arrayOf(it.toString())) }; db.setTransactionSuccessful() }
        finally { db.endTransaction() }
    }

    /* ── QR 학습 맵 ─ QR 키 → 바코드 ─ */
    fun getQrMap(key: String): String? = readableDatabase.rawQuery(
        "SELECT barcode FROM qr_map WHERE qr_key=?", arrayOf(key)
    ).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * CONFLICT_REPLACE overwrites an earlier mapping for the same key. sample is cut to its first
     * 300 characters.
     */
    fun putQrMap(key: String, barcode: String, name: String, sample: String) {
        writableDatabase.insertWithOnConflict("qr_map", null, ContentValues().apply {
            put("qr_key", key); put("barcode", barcode); put("name", name)
            put("sample", sample.take(300)); put("created_at", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * COUNT(*) always returns one row, so moveToFirst always finds it.
     */
    fun qrMapCount(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM qr_map", null)
        .use { it.moveToFirst(); it.getInt(0) }

    /**
     * Deletes every learned mapping, so getQrMap returns null for all keys afterward.
     */
    fun clearQrMap() { writableDatabase.delete("qr_map", null, null) }

    companion object {
        /**
         * Adds cnt and total to every session row. total is SUM(qty * buy_price), and IFNULL makes
         * it 0 for a session with no lines. For example, lines of 2 × 1500.0 and 3 × 100.0 give
         * cnt 2 and total 3300.0.
         */
        private const val SESSION_SELECT = """SELECT s.*,
            (SELECT COUNT(*) FROM line l WHERE l.session_id = s.id) AS cnt,
            (SELECT IFNULL(SUM(qty * buy_price), 0) FROM line l WHERE l.session_id = s.id) AS total
            FROM session s"""
        /**
         * The %T placeholder is replaced with the table name, so beginMasterLoad can build
         * goods_master_new with the same columns as goods_master.
         */
        private const val MASTER_DDL = """CREATE TABLE IF NOT EXISTS %T(
            barcode TEXT PRIMARY KEY, goods_code INTEGER, goods_barcode TEXT, name TEXT, spec TEXT,
            bprice REAL, sprice INTEGER, stock REAL, tax INTEGER, sup_code INTEGER, sup_name TEXT,
            status INTEGER, unit_name TEXT, unit_qty INTEGER)"""

        @Volatile private var inst: LocalDb? = null
        /**
         * Only the first call creates the instance, and later calls are ignored. The application
         * context is kept so the helper does not hold an Activity.
         */
        fun init(ctx: Context) { if (inst == null) inst = LocalDb(ctx.applicationContext) }
        /**
         * Throws IllegalStateException with this message if used before init.
         */
        val i: LocalDb get() = inst ?: error("LocalDb.init() 먼저")
    }
}
