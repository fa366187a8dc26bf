package cn.m4399.recharge.utils.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void numbersParseOrFallBackToTheDefault() {
        assertEquals(12, StringUtils.parseInt(" 12 ", -1));
        assertEquals(-3, StringUtils.parseInt("-3", 0));
        assertEquals(7020, StringUtils.parseInt(null, 7020));
        assertEquals(7020, StringUtils.parseInt("", 7020));
        assertEquals(68, StringUtils.parseInt("abc", 68));
        assertEquals(0, StringUtils.parseInt("12.5", 0));
        assertEquals(0, StringUtils.parseInt("99999999999", 0));

        assertEquals(99999999999L, StringUtils.parseLong("99999999999", 0L));
        assertEquals(0L, StringUtils.parseLong("x1", 0L));
        assertEquals(12.5, StringUtils.parseDouble("12.5", 0), 0.0);
        assertEquals(0, StringUtils.parseDouble("NaN", 0), 0.0);
        assertEquals(0, StringUtils.parseDouble(null, 0), 0.0);
    }

    @Test
    public void regexHelpersMatchTheWholeInputAndRemoveMatches() {
        assertTrue(StringUtils.matches("[0-9]+", "123"));
        assertFalse(StringUtils.matches("[0-9]+", "12a"));
        assertFalse(StringUtils.matches("[\u4E00-\u9FA5]+", "张三a"));
        assertFalse(StringUtils.matches("[0-9]+", null));

        assertEquals("张三", StringUtils.removeMatches("[^\\u4E00-\\u9FA5]", "张a三'1"));
        assertEquals("", StringUtils.removeMatches("[^\\d]", null));

        assertEquals(6, StringUtils.getWeightedLength("张三ab"));
        assertEquals(0, StringUtils.getWeightedLength(null));

        String alipay = "resultStatus={9000};memo={处理成功};result={ok}";
        assertEquals("9000", StringUtils.extract(alipay, "resultStatus=\\{", "\\}"));
        assertEquals("处理成功", StringUtils.extract(alipay, "\\};memo=\\{", "\\}"));
        assertNull(StringUtils.extract("memo only", "resultStatus=\\{", "\\}"));
        assertNull(StringUtils.extract(null, "a", "b"));
    }

    @Test
    public void allowedMoneyListsHoldSingleValuesAndRanges() {
        assertTrue(StringUtils.containsMoney("20", "10,20,50"));
        assertFalse(StringUtils.containsMoney("30", "10,20,50"));
        assertTrue(StringUtils.containsMoney("10", "10-100,500"));
        assertTrue(StringUtils.containsMoney("100", "10-100,500"));
        assertTrue(StringUtils.containsMoney("500", "10-100, 500"));
        assertFalse(StringUtils.containsMoney("101", "10-100,500"));
        assertFalse(StringUtils.containsMoney("abc", "10-100"));
        assertFalse(StringUtils.containsMoney("10", ""));
        assertFalse(StringUtils.containsMoney("10", null));
    }

    @Test
    public void formatPutsTheStyledValueInThePlaceholder() {
        ForegroundColorSpan span = new ForegroundColorSpan(0xffff7f17);
        SpannableStringBuilder text = StringUtils.format("12", "%1$s秒后重发", new CharacterStyle[]{span});
        assertEquals("12秒后重发", text.toString());
        assertEquals(0, text.getSpanStart(span));
        assertEquals(2, text.getSpanEnd(span));

        assertEquals("余额 8", StringUtils.format("8", "余额 %1s", null).toString());
        assertEquals("no placeholder", StringUtils.format("8", "no placeholder", null).toString());
    }
}
