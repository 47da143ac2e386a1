package cn.jalmeria.hbstart

import cn.jalmeria.hbstart.data.Api
import cn.jalmeria.hbstart.data.FormField
import cn.jalmeria.hbstart.ui.chat.absoluteChatImageUrl
import cn.jalmeria.hbstart.ui.components.isImageFileName
import cn.jalmeria.hbstart.ui.expense.fmtTime
import cn.jalmeria.hbstart.ui.forms.buildAnswersJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules of the pages' plain functions. */
class RulesTest {
    @Test fun formAnswersLeaveOutFilesAndNotesAndKeepListsAsArrays() {
        val fields = listOf(FormField("a", type = "text"), FormField("b", type = "checkbox"),
            FormField("c", type = "file"), FormField("d", type = "note"), FormField("e", type = "number"))
        val answers = mapOf("a" to "x\"y", "b" to listOf("1", "2"), "c" to "ignored", "e" to 3)
        assertEquals("""{"a":"x\"y","b":["1","2"],"e":"3"}""", buildAnswersJson(fields, answers))
    }

    @Test fun commentBodiesEscapeQuotesBackslashesAndNewlines() {
        assertEquals("""{"content":"a\"b\\\nc","parent_id":7}""", Api.buildCommentJson("a\"b\\\nc", 7))
        assertEquals("""{"content":"hi"}""", Api.buildCommentJson("hi", null))
    }

    @Test fun timesReadAsChineseDates() {
        assertEquals("2026年12月16日 07:05", fmtTime("2026-12-16T07:05:33+08:00"))
        assertEquals("2026年12月16日 07:05", fmtTime("2026-12-16 07:05:33.120"))
        assertEquals("", fmtTime(" "))
    }

    @Test fun imageNamesAndUrls() {
        assertTrue(isImageFileName("scan.JPG"))
        assertFalse(isImageFileName("report.pdf"))
        assertFalse(isImageFileName("png"))
        assertEquals("http://h/u/1.png", absoluteChatImageUrl(" http://h/u/1.png "))
        assertEquals("https://wiki.chat-media.example/u/1.png", absoluteChatImageUrl("/u/1.png"))
        assertEquals("https://cdn/x.png", absoluteChatImageUrl("//cdn/x.png"))
    }
}
