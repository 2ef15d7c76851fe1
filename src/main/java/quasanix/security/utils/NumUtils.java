package quasanix.security.utils;

import java.math.BigDecimal;

/**
 * 数字大小计算类
 */
public class NumUtils {

    /**
     * 计算占用的文件大小，使用BigDecimal保证正确计算文件大小
     *
     * @param blockSize
     * @param availableBlocks
     * @return
     */
    public static BigDecimal multiply(long blockSize, long availableBlocks) {
        return new BigDecimal(blockSize).multiply(new BigDecimal(availableBlocks));
    }

    /**
     * 累加计算所有文件大小
     *
     * @param augend
     * @param addend
     * @return
     */
    public static BigDecimal add(BigDecimal augend, BigDecimal addend) {
        return augend.add(addend);
    }
}
