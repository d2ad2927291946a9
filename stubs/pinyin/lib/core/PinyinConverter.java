// Replacement for the pinyin library's converter, which no registry serves; hands on to pinyin4j.
package pinyin.lib.core;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import pinyin.lib.core.format.PinyinFormat;

public class PinyinConverter
{
    /**
     * Each Chinese character becomes its (first) pinyin, every other character stays; the parts
     * are joined with separator.
     */
    public static String toPinyin(String text, PinyinFormat format, String separator)
    {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            String part = String.valueOf(c);
            try
            {
                String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, format.getOutputFormat());
                if (readings != null && readings.length > 0)
                    part = readings[0];
            }
            catch (BadHanyuPinyinOutputFormatCombination e)
            {
                throw new IllegalArgumentException(e);
            }
            if (result.length() > 0)
                result.append(separator);
            result.append(part);
        }
        return result.toString();
    }
}
