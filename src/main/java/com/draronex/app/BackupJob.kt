package com.draronex.app

import android.content.Context
import android.os.Build
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * 백업 한 번: 고른 항목을 읽어 zip 하나를 DraroNex/<기종>/ 아래 드라이브 파일로 바로 올려요.
 * 자기 스레드에서 돌며 진행과 결과를 Work로 알려요.
 */
class BackupJob(private val ctx: Context, private val drive: Drive, private val cats: Set<Category>) : Thread() {

    override fun run() = job("backup") { progress ->
        progress("백업을 준비하고 있어요", "", 0, 0)
        val reader = DataReader(ctx)
        val folder = drive.findOrCreateFolder(Build.MODEL, drive.findOrCreateFolder("DraroNex", null))
        val name = "DraroNex-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + ".zip"
        progress("휴대폰의 자료를 읽고 있어요", "", 0, 0)
        val contacts = if (Category.CONTACTS in cats) reader.readContacts() else null
        val sms = if (Category.SMS in cats) reader.readSms() else null
        val calls = if (Category.CALLS in cats) reader.readCalls() else null
        val photos = if (Category.PHOTOS in cats) reader.listMedia(video = false) else emptyList()
        val videos = if (Category.VIDEOS in cats) reader.listMedia(video = true) else emptyList()
        val counts = JSONObject()
        contacts?.let { counts.put(key(Category.CONTACTS), it.length()) }
        sms?.let { counts.put(key(Category.SMS), it.length()) }
        calls?.let { counts.put(key(Category.CALLS), it.length()) }
        if (Category.PHOTOS in cats) counts.put(key(Category.PHOTOS), photos.size)
        if (Category.VIDEOS in cats) counts.put(key(Category.VIDEOS), videos.size)

        val media = photos + videos
        // Closed only once every entry is in: a failed backup leaves its upload unfinished, so no
        // partial zip lands on Drive.
        ZipOutputStream(DriveUploadStream(drive, drive.startUpload(name, folder, "application/zip"))).let { zip ->
            fun put(entry: String, text: String) {
                zip.putNextEntry(ZipEntry(entry)); zip.write(text.toByteArray(Charsets.UTF_8)); zip.closeEntry()
            }
            put("manifest.json", JSONObject().put("format", "DraroNex").put("created", System.currentTimeMillis())
                .put("device", Build.MODEL).put("counts", counts).toString())
            contacts?.let { put("contacts.json", it.toString()); put("contacts.vcf", reader.toVcf(it)) }
            sms?.let { put("sms.json", it.toString()) }
            calls?.let { put("calls.json", it.toString()) }
            if (Category.PHOTOS in cats || Category.VIDEOS in cats) put("media.json", JSONArray(media.map { it.meta }).toString())
            media.forEachIndexed { i, m ->
                progress("사진·동영상을 올리고 있어요", fmt(i + 1) + " / " + fmt(media.size), i + 1, media.size)
                zip.putNextEntry(ZipEntry(m.entry))
                (ctx.contentResolver.openInputStream(m.uri) ?: throw IOException("${m.meta.optString("name")}을(를) 읽지 못했어요"))
                    .use { it.copyTo(zip, 1 shl 16) }
                zip.closeEntry()
            }
            progress("마무리하고 있어요", "", media.size, media.size)
            zip.close()
        }
        Category.values().filter { it in cats }.map { "${it.label} ${fmt(counts.optInt(key(it)))}개" }
    }

    companion object {
        /** 천 단위마다 쉼표를 넣어요: 1234 → "1,234". */
        fun fmt(n: Int): String = String.format(Locale.US, "%,d", n)

        /** manifest.json의 counts에서 항목을 가리키는 이름이에요. */
        fun key(c: Category): String = c.name.lowercase(Locale.US)

        /**
         * Runs one job's body on the calling thread and reports through Work: each progress step
         * while it runs, then the summary lines that it returns, or its error.
         */
        fun job(kind: String, smsTouched: Boolean = false, body: (progress: (String, String, Int, Int) -> Unit) -> List<String>) {
            val done = if (kind == "backup") "백업을 마쳤어요" else "되돌리기를 마쳤어요"
            Work.set(try {
                val summary = body { title, detail, cur, total ->
                    Work.set(Work.State(true, kind, title, detail, cur, total, smsTouched = smsTouched))
                }
                Work.State(kind = kind, title = done, finished = true, summary = summary,
                    shareText = "DraroNex · $done\n" + summary.joinToString("\n"), smsTouched = smsTouched)
            } catch (e: Exception) {
                Work.State(kind = kind, title = "문제가 생겼어요", finished = true, error = e.message ?: e.toString(), smsTouched = smsTouched)
            })
        }
    }
}
