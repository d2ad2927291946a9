// Replacement for the pinyin library's output format, which no registry serves; hands on to pinyin4j.
package pinyin.lib.core.format;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * Lower case pinyin with tone marks.
 */
public class PinyinFormat
{
    private final HanyuPinyinOutputFormat outputFormat = new HanyuPinyinOutputFormat();

    public PinyinFormat()
    {
        outputFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        outputFormat.setToneType(HanyuPinyinToneType.WITH_TONE_MARK);
        outputFormat.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
    }

    public HanyuPinyinOutputFormat getOutputFormat()
    {
        return outputFormat;
    }
}
