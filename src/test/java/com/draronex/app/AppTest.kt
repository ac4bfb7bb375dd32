package com.draronex.app

import android.app.Activity
import android.app.role.RoleManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.Process
import android.provider.CallLog
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.MediaStore
import android.provider.Settings
import android.provider.Telephony
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.util.zip.ZipInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowRoleManager
import stubs.DriveStub
import stubs.PhoneProvider
import stubs.ShadowDefaultSms

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun <T : View> views(v: View, type: Class<T>): List<T> =
    (if (type.isInstance(v)) listOf(type.cast(v)!!) else emptyList()) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), type) } } ?: emptyList())

fun Activity.texts() = views(window.decorView, TextView::class.java).map { it.text.toString() }

fun Activity.click(text: String) {
    var v: View = views(window.decorView, TextView::class.java).firstOrNull { it.text.toString() == text } ?: return fail("no '$text' in ${texts()}")
    while (!v.isClickable) v = v.parent as View
    v.performClick()
    idle()
}

fun Activity.waitFor(text: String) {
    repeat(500) { idle(); if (texts().any { it.contains(text) }) return; Thread.sleep(20) }
    fail("no '$text' in ${texts()}")
}

/** Answers Android's permission dialog as the host: everything asked is granted. */
fun Activity.allowPermissions() {
    click("다음")
    val asked = shadowOf(this).nextStartedActivityForResult.intent
    val names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    shadowOf(application).grantPermissions(*names)
    shadowOf(this).receiveResult(asked, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size)))
    idle()
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDefaultSms::class])
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stub = DriveStub(0, "k")
    private val script = stub.url() + "/exec"
    private val drive = Drive(script, "k")
    private val prefs get() = app.getSharedPreferences("draronex", 0)

    @Before fun setUp() {
        System.setProperty("draronex.drive", stub.url())
        PhoneProvider.register()
        Work.clearFinished()
    }

    @After fun stop() = stub.stop()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun connected(): MainActivity {
        prefs.edit().putString("scriptUrl", script).putString("key", "k").commit()
        return start()
    }

    private fun seedPhone() {
        val cr = app.contentResolver
        cr.addContact(StructuredName.CONTENT_ITEM_TYPE to listOf("Kim"), Phone.CONTENT_ITEM_TYPE to listOf("010-1234-5678", 2))
        cr.addContact(StructuredName.CONTENT_ITEM_TYPE to listOf("Lee"))
        cr.insert(Telephony.Sms.CONTENT_URI, ContentValues().apply { put("address", "010"); put("body", "hi"); put("date", 1L); put("type", 1) })
        cr.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply { put("number", "010"); put("date", 2L); put("duration", 3L); put("type", 1) })
        for ((uri, name) in listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI to "a.jpg", MediaStore.Video.Media.EXTERNAL_CONTENT_URI to "v.mp4")) {
            val item = cr.insert(uri, ContentValues().apply { put("_display_name", name); put("relative_path", "DCIM/Camera/") })!!
            cr.openOutputStream(item)!!.use { it.write(name.toByteArray()) }
            cr.update(item, ContentValues().apply { put("is_pending", 0) }, null, null)
        }
    }

    /** Backs the phone up through the app, every category chosen, and gives the zip on Drive. */
    private fun backUp(a: Activity): DriveFile {
        a.click("백업하기")
        a.click("다음")
        assertEquals(1, views(a.window.decorView, PhoneMockView::class.java).size)
        a.allowPermissions()
        a.waitFor("백업을 마쳤어요")
        return drive.children(drive.findFolder(Build.MODEL, drive.findFolder("DraroNex", null))!!).single()
    }

    private fun upload(phone: String, name: String, data: ByteArray) =
        DriveUploadStream(drive, drive.startUpload(name, drive.findOrCreateFolder(phone, drive.findOrCreateFolder("DraroNex", null)), "application/zip"))
            .also { it.use { s -> s.write(data) } }

    @Test fun opensOnConnectWithoutAConnectionAndOnHomeWithOne() {
        assertTrue(start().texts().contains("구글 드라이브 연결"))
        assertTrue(connected().texts().contains("백업하기"))
    }

    @Test fun aRecreatedActivityShowsTheJobFromWork() {
        Work.set(Work.State(running = true, kind = "backup", title = "올리고 있어요", cur = 1, total = 2))
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().recreate().get()
        assertTrue(a.texts().contains("올리고 있어요"))
        Work.set(Work.State(kind = "backup", title = "백업을 마쳤어요", finished = true, summary = listOf("사진 1개")))
        idle()
        assertTrue(a.texts().contains("사진 1개"))
    }

    @Test fun connectingSavesOnlyAKeyThatDriveAccepts() {
        val a = start()
        val (url, key) = views(a.window.decorView, EditText::class.java)
        url.setText(script); key.setText("wrong")
        a.click("연결하기")
        a.waitFor("드라이브가 연결을 거부했어요")
        assertFalse(prefs.contains("scriptUrl"))
        key.setText("k")
        a.click("연결하기")
        a.waitFor("백업하기")
        assertEquals(script, prefs.getString("scriptUrl", null))
    }

    @Test fun backupPutsOneZipOnDriveAndTheResultSharesIt() {
        seedPhone()
        val a = connected()
        val file = backUp(a)
        assertTrue(file.name.matches(Regex("DraroNex-\\d{8}-\\d{6}\\.zip")))
        val id = file.id
        val zip = ZipInputStream(drive.download(id))
        val names = generateSequence { zip.nextEntry?.name }.toList()
        assertEquals(listOf("manifest.json", "contacts.json", "contacts.vcf", "sms.json", "calls.json", "media.json"), names.take(6))
        assertEquals(setOf("media/images/1_a.jpg", "media/videos/2_v.mp4"), names.drop(6).toSet())
        val counts = RestoreEngine.readManifest(drive.download(id))!!.getJSONObject("counts")
        assertEquals("{\"contacts\":2,\"sms\":1,\"calls\":1,\"photos\":1,\"videos\":1}", counts.toString())
        assertTrue(a.texts().containsAll(listOf("연락처 2개", "문자 1개", "통화 기록 1개", "사진 1개", "동영상 1개")))
        a.click("결과 공유하기")
        val shared = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Work.state.shareText, shared.getStringExtra(Intent.EXTRA_TEXT))
        a.click("처음으로")
        assertFalse(Work.state.finished)
    }

    @Test fun aFailedBackupLeavesNoZipOnDrive() {
        app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put("_display_name", "gone.jpg") })
        val a = connected()
        a.click("백업하기")
        a.click("다음")
        a.allowPermissions()
        a.waitFor("문제가 생겼어요")
        assertEquals(emptyList<String>(), drive.children(drive.findFolder(Build.MODEL, drive.findFolder("DraroNex", null))!!).map { it.name })
    }

    @Test fun backupsOfEveryPhoneAreListedNewestFirst() {
        val a = connected()
        a.click("되돌리기")
        a.waitFor("아직 백업이 없어요")
        upload("Pixel", "DraroNex-old.zip", zip("manifest.json" to "{}"))
        upload("Galaxy", "DraroNex-new.zip", zip("manifest.json" to "{}"))
        a.click("처음으로")
        a.click("되돌리기")
        a.waitFor("DraroNex-new.zip")
        val shown = a.texts()
        assertTrue(shown.indexOf("DraroNex-new.zip") < shown.indexOf("DraroNex-old.zip"))
        assertTrue(shown.any { it.startsWith("Galaxy") } && shown.any { it.startsWith("Pixel") })
    }

    @Test fun restoreBringsTheBackupBackOnceAndGuidesBackToTheEarlierSmsApp() {
        seedPhone()
        val a = connected()
        backUp(a)
        a.click("처음으로")
        PhoneProvider.register()
        for (round in 1..2) {
            a.click("되돌리기")
            a.waitFor(".zip")
            a.click(a.texts().first { it.endsWith(".zip") })
            a.waitFor("무엇을 되돌릴까요?")
            a.click("다음")
            if (round == 1) {
                a.allowPermissions()
                a.click("다음")
                val asked = shadowOf(a).nextStartedActivityForResult.intent
                assertEquals(RoleManager.ROLE_SMS, asked.getStringExtra(Intent.EXTRA_ROLE_NAME))
                ShadowRoleManager.addRoleHolder(RoleManager.ROLE_SMS, app.packageName, Process.myUserHandle())
                shadowOf(a).receiveResult(asked, Activity.RESULT_OK, null)
            }
            a.waitFor("되돌리기를 마쳤어요")
            val (one, two) = if (round == 1) listOf("1개 되돌림, 0개 건너뜀", "2개 되돌림, 0개 건너뜀") else listOf("0개 되돌림, 1개 건너뜀", "0개 되돌림, 2개 건너뜀")
            assertTrue(a.texts().containsAll(listOf("연락처 $two", "문자 $one", "통화 기록 $one", "사진 $one", "동영상 $one")))
            assertEquals(round == 1, "기본 앱 설정 열기" in a.texts())
            if (round == 1) {
                a.click("기본 앱 설정 열기")
                assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(a).nextStartedActivity.action)
            }
            a.click("처음으로")
        }
        assertEquals(2, DataReader(app).readContacts().length())
    }

    @Test fun aZipThatIsNotABackupIsRefused() {
        upload("Pixel", "notes.zip", zip("notes.txt" to "hello"))
        val a = connected()
        a.click("되돌리기")
        a.waitFor("notes.zip")
        a.click("notes.zip")
        a.waitFor("DraroNex 백업 파일이 아니에요")
    }

    @Test fun androidFindsTheSmsAppsParts() {
        val pm = app.packageManager
        assertEquals(HeadlessSmsSendService::class.java.name,
            pm.queryIntentServices(Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:010")), 0).single().serviceInfo.name)
        assertEquals(SmsDeliverReceiver::class.java.name,
            pm.queryBroadcastReceivers(Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION), 0).single().activityInfo.name)
    }
}
