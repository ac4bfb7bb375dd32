package com.draronex.app

import android.Manifest.permission
import android.animation.ValueAnimator
import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.provider.Telephony
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

/** 앱의 유일한 화면: 홈, 드라이브 연결, 항목 고르기, 권한 안내, 진행, 결과, 백업 목록을 그때그때 코드로 그려요. */
class MainActivity : Activity() {
    private val prefs get() = getSharedPreferences("draronex", MODE_PRIVATE)
    private val drive get() = Drive(prefs.getString("scriptUrl", "")!!, prefs.getString("key", "")!!)
    private val listener: (Work.State) -> Unit = { if (it.running || it.finished) showJob(it) }
    /** 권한 요청이나 기본 문자 앱 요청의 답을 받은 뒤 이어서 할 일. */
    private var afterPermissions: (() -> Unit)? = null
    private var afterRole: ((Boolean) -> Unit)? = null
    /** 진행 화면이 떠 있는 동안의 링과 제목·설명 줄. */
    private var ring: RingView? = null
    private var jobTitle: TextView? = null
    private var jobDetail: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fonts.init(this)
        Work.listen(listener)
        val s = Work.state
        when {
            s.running || s.finished -> showJob(s)
            prefs.getString("scriptUrl", null) == null -> showConnect()
            else -> showHome()
        }
    }

    override fun onDestroy() {
        Work.unlisten(listener)
        super.onDestroy()
    }

    private fun screen(vararg views: View) {
        ring = null
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(40), dp(24), dp(32))
        }
        for (v in views) col.addView(v, (v.layoutParams as? LinearLayout.LayoutParams ?: lp()).apply { bottomMargin = dp(16) })
        setContentView(ScrollView(this).apply { setBackgroundColor(Pal.BG); addView(col) })
    }

    private fun title(text: String) = label(text, 26f, Pal.INK, W.BOLD)

    private fun sub(text: String) = label(text, 17f, Pal.SUB)

    private fun homeButton() = outlineButton("처음으로") { Work.clearFinished(); showHome() }

    /** 키피: 붙어 있는 동안만 위아래로 둥실거려요. */
    private fun mascot(res: Int) = ImageView(this).apply {
        setImageResource(res)
        layoutParams = lp(dp(140), dp(140)).apply { gravity = Gravity.CENTER_HORIZONTAL }
        val bob = ValueAnimator.ofFloat(0f, -dp(10).toFloat()).apply {
            duration = 900; repeatMode = ValueAnimator.REVERSE; repeatCount = ValueAnimator.INFINITE
            addUpdateListener { translationY = it.animatedValue as Float }
        }
        addOnAttachStateChangeListener(MascotAttachListener(bob))
    }

    /** 일을 스레드에서 하고 결과나 오류를 화면 스레드로 넘겨요. */
    private fun <T> io(work: () -> T, failed: (Throwable) -> Unit = ::showError, done: (T) -> Unit) = Thread {
        val r = runCatching(work)
        runOnUiThread { r.fold(done, failed) }
    }.start()

    private fun showError(e: Throwable) =
        screen(iconBadge(R.drawable.ic_warning, Pal.RED, 72), title("문제가 생겼어요"), sub(e.message ?: e.toString()), homeButton())

    private fun showHome() = screen(
        mascot(R.drawable.keepy_idle),
        label("안녕하세요, 키피예요", 28f, Pal.INK, W.BOLD, center = true),
        label("연락처·문자·통화 기록·사진·동영상을 구글 드라이브에 한 파일로 보관하고 되돌려요.", 17f, Pal.SUB, center = true),
        bigButton("백업하기") {
            showPick(Category.values().toList(), "무엇을 백업할까요?", null) { cats ->
                askPermissions(cats, restore = false) { BackupJob(applicationContext, drive, it).start() }
            }
        },
        outlineButton("되돌리기") { showBackups() },
        linkButton("드라이브 연결 바꾸기") { showConnect() },
    )

    private fun showConnect() {
        val url = EditText(this).apply {
            hint = "Apps Script 주소"; inputType = InputType.TYPE_TEXT_VARIATION_URI; setText(prefs.getString("scriptUrl", ""))
        }
        val key = EditText(this).apply { hint = "키"; setText(prefs.getString("key", "")) }
        val status = label("", 16f, Pal.SUB)
        screen(iconBadge(R.drawable.ic_cloud, Pal.PRIMARY, 64), title("구글 드라이브 연결"),
            sub("Apps Script 주소와 키를 넣어 주세요."), url, key, status,
            bigButton("연결하기") {
                val u = url.text.toString().trim()
                val k = key.text.toString().trim()
                status.setTextColor(Pal.SUB); status.text = "연결하고 있어요…"
                io({ Drive(u, k).token(force = true) }, { e -> status.setTextColor(Pal.RED); status.text = e.message ?: e.toString() }) {
                    prefs.edit().putString("scriptUrl", u).putString("key", k).apply()
                    showHome()
                }
            })
    }

    /** 항목을 골라요. [counts]는 백업의 manifest가 센 수예요(백업할 때는 null). */
    private fun showPick(cats: List<Category>, heading: String, counts: JSONObject?, go: (Set<Category>) -> Unit) {
        val chosen = LinkedHashSet(cats)
        val rows = cats.map { c ->
            val text = c.label + (counts?.let { " · " + BackupJob.fmt(it.optInt(BackupJob.key(c))) + "개" } ?: "")
            card(Pal.PRIMARY_SOFT, 14).apply {
                addView(iconRow(c.icon, Pal.PRIMARY, text))
                isClickable = true
                setOnClickListener {
                    if (!chosen.remove(c)) chosen.add(c)
                    background = card(if (c in chosen) Pal.PRIMARY_SOFT else Pal.CARD, 14).background
                }
            }
        }
        screen(title(heading), sub("누르면 빼거나 다시 넣을 수 있어요."), *rows.toTypedArray(),
            bigButton("다음") { if (chosen.isNotEmpty()) go(chosen) }, homeButton())
    }

    private fun permissionsFor(cats: Set<Category>, restore: Boolean): List<String> = cats.flatMap {
        when (it) {
            Category.CONTACTS -> listOf(permission.READ_CONTACTS) + if (restore) listOf(permission.WRITE_CONTACTS) else emptyList()
            Category.SMS -> listOf(permission.READ_SMS)
            Category.CALLS -> listOf(permission.READ_CALL_LOG) + if (restore) listOf(permission.WRITE_CALL_LOG) else emptyList()
            Category.PHOTOS -> listOf(if (Build.VERSION.SDK_INT >= 33) permission.READ_MEDIA_IMAGES else permission.READ_EXTERNAL_STORAGE)
            Category.VIDEOS -> listOf(if (Build.VERSION.SDK_INT >= 33) permission.READ_MEDIA_VIDEO else permission.READ_EXTERNAL_STORAGE)
        }
    }.distinct().filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }

    /** 안드로이드의 권한 창에서 누를 곳을 먼저 보여 준 뒤 권한을 묻고, 허락된 항목만 넘겨요. */
    private fun askPermissions(cats: Set<Category>, restore: Boolean, go: (Set<Category>) -> Unit) {
        val missing = permissionsFor(cats, restore)
        if (missing.isEmpty()) return go(cats)
        afterPermissions = {
            val granted = cats.filter { permissionsFor(setOf(it), restore).isEmpty() }.toSet()
            if (granted.isEmpty()) showHome() else go(granted)
        }
        screen(title("권한을 허용해 주세요"),
            sub("곧 안드로이드가 물어봐요. 아래처럼 '허용'을 눌러 주세요."),
            PhoneMockView(this, Mock.Dialog("DraroNex에서 이 기기의 자료에 액세스하도록 허용하시겠습니까?", listOf("허용", "허용 안함"), 0)),
            bigButton("다음") { requestPermissions(missing.toTypedArray(), REQ_PERMISSIONS) })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQ_PERMISSIONS) afterPermissions?.also { afterPermissions = null }?.invoke()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQ_SMS_ROLE) afterRole?.also { afterRole = null }?.invoke(resultCode == RESULT_OK)
    }

    private fun showJob(s: Work.State) {
        if (!s.running) return showResult(s)
        if (ring == null) {
            val r = RingView(this)
            val t = title("")
            val d = sub("")
            screen(mascot(R.drawable.keepy_working), r, t, d,
                iconRow(R.drawable.ic_wifi, Pal.PRIMARY, "와이파이에 연결해 두면 빠르고 요금 걱정이 없어요", 16f),
                iconRow(R.drawable.ic_battery, Pal.GREEN, "오래 걸리면 충전기를 꽂아 두세요", 16f),
                iconRow(R.drawable.ic_bell, Pal.WARN_INK, "끝나면 이 화면에서 알려 드려요", 16f))
            ring = r; jobTitle = t; jobDetail = d
        }
        ring?.set(s.cur, s.total)
        jobTitle?.text = s.title
        jobDetail?.text = s.detail
    }

    private fun showResult(s: Work.State) {
        val lines = card().apply {
            if (s.error != null) addView(label(s.error, 17f, Pal.RED))
            for (line in s.summary) addView(iconRow(R.drawable.ic_check, Pal.GREEN, line, 17f).apply { setPadding(0, dp(4), 0, dp(4)) })
        }
        val share = card(Pal.PRIMARY_SOFT, 14).apply {
            addView(iconRow(R.drawable.ic_share, Pal.PRIMARY, "결과 공유하기"))
            isClickable = true
            setOnClickListener {
                startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, s.shareText), "결과 공유하기"))
            }
        }
        val head = if (s.error == null) mascot(R.drawable.keepy_happy) else iconBadge(R.drawable.ic_warning, Pal.RED, 72)
        val views = listOf(head, title(s.title), lines) +
            (if (s.smsTouched) guideBack() else emptyList()) +
            listOfNotNull(if (s.error == null) share else null, homeButton())
        screen(*views.toTypedArray())
    }

    /** 드라이브의 DraroNex 아래 모든 기종 폴더의 백업을 최신순으로 보여 줘요. */
    private fun showBackups() {
        screen(iconBadge(R.drawable.ic_restore, Pal.PRIMARY, 64), title("백업을 찾고 있어요…"))
        val d = drive
        io({
            val top = d.findFolder("DraroNex", null)
            val phones = if (top == null) emptyList() else d.children(top).filter { it.isFolder }
            phones.flatMap { phone -> d.children(phone.id).filter { !it.isFolder && it.name.endsWith(".zip") }.map { Pair(phone.name, it) } }
                .sortedWith(SortByCreatedDesc())
        }) { backups ->
            val rows = backups.map { (phone, f) ->
                card(padDp = 16).apply {
                    addView(label(f.name, 17f, Pal.INK, W.SEMI))
                    addView(label(phone + " · " + BackupJob.fmt((f.size / 1024).toInt()) + " KB", 15f, Pal.SUB))
                    isClickable = true
                    setOnClickListener { pickBackup(d, f) }
                }
            }
            if (rows.isEmpty()) screen(iconBadge(R.drawable.ic_restore, Pal.PRIMARY, 64), title("아직 백업이 없어요"),
                sub("먼저 백업을 해 주세요."), homeButton())
            else screen(iconBadge(R.drawable.ic_restore, Pal.PRIMARY, 64), title("어떤 백업을 되돌릴까요?"), *rows.toTypedArray(), homeButton())
        }
    }

    /** [d] is the list's own Drive, so its token serves the manifest and the restore too. */
    private fun pickBackup(d: Drive, f: DriveFile) {
        screen(title("백업을 열고 있어요…"))
        io({ RestoreEngine.readManifest(d.download(f.id)) }) { manifest ->
            if (manifest == null) return@io screen(iconBadge(R.drawable.ic_warning, Pal.RED, 72),
                title("DraroNex 백업 파일이 아니에요"), sub(f.name + "은(는) 되돌릴 수 없어요."), homeButton())
            val counts = manifest.optJSONObject("counts") ?: JSONObject()
            showPick(Category.values().filter { counts.has(BackupJob.key(it)) }, "무엇을 되돌릴까요?", counts) { cats ->
                askPermissions(cats, restore = true) { granted ->
                    if (Category.SMS in granted && Telephony.Sms.getDefaultSmsPackage(this) != packageName) askSmsRole { took -> restore(d, f.id, granted, took) }
                    else restore(d, f.id, granted, false)
                }
            }
        }
    }

    /** 문자는 기본 문자 앱만 쓸 수 있어요: 시스템 창에서 누를 곳을 보여 준 뒤 역할을 요청해요. */
    private fun askSmsRole(then: (Boolean) -> Unit) {
        afterRole = then
        screen(title("잠시 기본 문자 앱으로 바꿔 주세요"),
            sub("문자를 되돌리는 동안만 DraroNex가 기본 문자 앱이 되어야 해요. 끝나면 원래 앱으로 되돌리는 방법을 알려 드려요."),
            PhoneMockView(this, Mock.Dialog("DraroNex을(를) 기본 SMS 앱으로 설정하시겠습니까?", listOf("기본으로 설정", "취소"), 0)),
            bigButton("다음") {
                startActivityForResult(getSystemService(RoleManager::class.java)!!.createRequestRoleIntent(RoleManager.ROLE_SMS), REQ_SMS_ROLE)
            })
    }

    private fun restore(d: Drive, id: String, cats: Set<Category>, smsTouched: Boolean) {
        val ctx = applicationContext
        Thread {
            BackupJob.job("restore", smsTouched) { progress ->
                val engine = RestoreEngine(ctx, progress)
                engine.run(d.download(id), cats)
                cats.map {
                    it.label + " " + BackupJob.fmt(engine.restored[it] ?: 0) + "개 되돌림, " + BackupJob.fmt(engine.skipped[it] ?: 0) + "개 건너뜀"
                } + engine.notes
            }
        }.start()
    }

    /** 되돌리기가 기본 문자 앱을 바꿨다면, 원래 문자 앱으로 돌아가는 길을 단계마다 보여 줘요. */
    private fun guideBack(): List<View> {
        val apps = listOf("DraroNex", "메시지", "카메라", "캘린더")
        return listOf(
            label("원래 문자 앱으로 되돌리기", 22f, Pal.INK, W.BOLD),
            stepHeader(1, "설정에서 '애플리케이션'을 눌러요"),
            PhoneMockView(this, Mock.Screen("설정", listOf("연결", "디스플레이", "애플리케이션", "배터리"), tap = 2)),
            stepHeader(2, "오른쪽 위의 메뉴 버튼을 눌러요"),
            PhoneMockView(this, Mock.Screen("애플리케이션", apps, tapMenu = true)),
            stepHeader(3, "'기본 앱 선택'을 눌러요"),
            PhoneMockView(this, Mock.Menu("애플리케이션", apps, listOf("기본 앱 선택", "특별한 접근"), tap = 0)),
            stepHeader(4, "'SMS 앱'에서 원래 쓰던 앱을 골라요"),
            PhoneMockView(this, Mock.Screen("기본 앱", listOf("브라우저 앱", "전화 앱", "SMS 앱"), tap = 2)),
            bigButton("기본 앱 설정 열기") { startActivity(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)) },
        )
    }

    private companion object {
        const val REQ_PERMISSIONS = 1
        const val REQ_SMS_ROLE = 2
    }
}
