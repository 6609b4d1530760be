/*
 * Static byte helpers: comparing arrays, packing ints into little-endian or DER-style length
 * bytes, reading a length field back out, and left-padding positive BigIntegers to a fixed width.
 * The length readers fit together: lenofLen gives the count of length bytes at a position,
 * getLenbuf extracts them, and lenofBuf or Bytetoint turns them into a number. Debug_Message
 * appends timestamped entries to one log file whose name and stream live in static fields.
 */
package com.dalverio.DASignVerify;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 提供内部需要的一些工具函数.
 */
public final class Util
{
    // Disallow instantiation
    private Util()
    {}

    /**
     * 比较两个字节数组是否相等.
     *
     * @param in1 byte[] 第一个字节数组
     * @param in2 byte[] 第二个字节数组
     * @return boolean true表示相等，false表示不相等
     */
    public static boolean compareBytes(byte[] in1, byte[] in2)
    {
        // Different lengths return false at once, so the loop never indexes past either array.
        if (in1.length != in2.length)
            return false;
        for (int i = 0; i < in1.length; i++)
        {
            if (in1[i] != in2[i])
                return false;
        }
        return true;
    }

    /**
     * 将整型值的低两个字节表示成一个长度为4的字节数组，整型低位字节在数组低位，高两位为0.
     *
     * @param x int 整型值
     * @return byte[] 长度为4的字节数组
     */
    public static byte[] intToBytes(int x)
    {
        byte rv[] = new byte[4];
        // Only each Integer's low byte is kept, so x = 0x1234 gives {0x34, 0x12, 0, 0}.
        Integer tempH=new Integer(x);
        Integer tempL=new Integer(x/256);
        rv[3]=0;
        rv[2]=0;
        rv[1]=tempL.byteValue();
        rv[0]=tempH.byteValue();
        return rv;
    }

    /**
     * 将整型值表示成DER长度编码的字节数组，值不大于0时返回null.
     *
     * @param x int 整型值
     * @return byte[] 字节数组
     */
    public static byte[] inttoByteArray(int x)
    {
        byte rv[];
        // Long form: 300 gives {0x82, 0x01, 0x2C}, a prefix of 0x80 plus the byte count, then the
        // value big-endian.
        if (x >= 256)
        {
            Integer tempH = new Integer(x);
            Integer tempL = new Integer(x / 256);
            rv = new byte[3];
            rv[0] = (byte) 0x82;
            rv[1] = tempL.byteValue();
            rv[2] = tempH.byteValue();
        }
        else if (x >= 128)
        {
            Integer xo = new Integer(x);
            rv = new byte[2];
            // Values from 128 to 255 take the one-byte long form, e.g. 200 gives {0x81, 0xC8}.
            rv[0] = (byte) 0x81;
            rv[1] = xo.byteValue();
        }
        else if (x > 0)
        {
            Integer xo = new Integer(x);
            rv = new byte[1];
            rv[0] = xo.byteValue();
        }
        else
            rv = null;
        return rv;
    }

    /**
     * 表示一个字节数组为一个整型值，即取出一个整型值在字节数组中的表示.
     *
     * @param in byte[] 字节数组
     * @return int 整型值
     */
    public static int Bytetoint(byte[] in)
    {
        int rv = 0, i = 0;
        int len = in.length;

        for (i = 0; i < len; i++)
        {
            // Adding 256 and taking mod 256 reads each byte unsigned, in big-endian order: {0x01,
            // 0x2C} gives 300, and an empty array gives 0.
            rv = rv * 256 + ((in[i] + 256) % 256);
        }
        return rv;
    }

    /**
     * 求字节数组中表示长度的字节位数.
     *
     * @param in byte[] 字节数组
     * @param t int 当前的字节位置
     * @return int 表示长度的字节位数
     */
    public static int lenofLen(byte in[], int t)
    {
        int rv, c;
        rv = 1;
        c = in[t];
        // A negative byte has its high bit set and is a long-form prefix, counted together with
        // the bytes it announces: 0x82 is -126, giving -126 + 1 + 128 = 3; a short-form byte gives
        // 1.
        if (c < 0)
        {
            rv = c + 1 + 128;
        }
        return rv;
    }

    /**
     * 根据给定的数据，求缓冲区的长度.
     *
     * @param codes byte[] 给定的数据
     * @return int 缓冲区的长度
     */
    public static int lenofBuf(byte[] codes)
    {
        int rv = 0;
        int i = 0;
        int len = codes.length;
        // One byte is the length itself; otherwise only the first two bytes are read, unsigned and
        // big-endian.
        if (len == 1)
            rv = (codes[0] + 256) % 256;

        else
        {
            rv = (((codes[1] + 256) % 256) + ((codes[0] + 256) % 256) * 256);
        }
        return rv;
    }

    /**
     * 取出数据的长度值.
     * @param input byte[] 输入数据
     * @param pos int 当前字节位置
     * @param lenpos int 表示长度的字节位数
     * @return byte[] 数据的长度值
     */
    public static byte[] getLenbuf(byte[] input, int pos, int lenpos)
    {
        byte[] lenbuf = null;
        // In long form pos holds the 0x8N prefix, which is skipped before copying the lenpos - 1
        // length bytes after it.
        if (lenpos == 1)
        {
            lenbuf = new byte[1];
            lenbuf[0] = input[pos];
        }
        else
        {
            lenbuf = new byte[lenpos - 1];
            System.arraycopy(input, pos + 1, lenbuf, 0, lenpos - 1);
        }
        return lenbuf;
    }


    /**
     * 转化成固定长度的字节数组.
     *
     * @param x BigInteger
     * @param resultByteLen int 字节数组长度，必须大于等于0
     * @return byte[] 字节数组
     */
    public static byte[] toFixedLenByteArray(BigInteger x, int resultByteLen)
    {
        if (x.signum() != 1)
        {
            throw new IllegalArgumentException("BigInteger not positive.");
        }
        byte[] x_bytes = x.toByteArray();
        int x_len = x_bytes.length;
        if (x_len <= 0)
        {
            throw new IllegalArgumentException("BigInteger too small.");
        }
        // toByteArray prepends a zero sign byte when the top bit is set, and that byte is dropped:
        // 255 gives {0x00, 0xFF}, one byte is copied, and resultByteLen 4 yields {0, 0, 0, 0xFF}.
        int x_off = (x_bytes[0] == 0) ? 1 : 0;
        x_len -= x_off;
        // x_len is at least 1 here, so a resultByteLen of 0 also throws.
        if (x_len > resultByteLen)
        {
            throw new IllegalArgumentException("BigInteger too large.");
        }
        byte[] res_bytes = new byte[resultByteLen];
        int res_off = resultByteLen - x_len;
        System.arraycopy(x_bytes, x_off, res_bytes, res_off, x_len);
        return res_bytes;
    }


    /**
     * The name is fixed on the first logged call, so every later entry of the run goes to that
     * file even after the date changes.
     */
    private static String FileName = null;
    private static FileOutputStream debugFile = null;

    /**
     * 调试版本下，将带时间戳的信息追加写入用户目录下的调试日志文件.
     *
     * @param inStr String 调试信息
     */
    public synchronized static void Debug_Message(String inStr)
    {
        if (DAJCE.DAJCE_DEBUG_VERSION == 1)
        {
            try
              {
                if (FileName == null)
                {

                    String path = System.getProperty("user.home");

                    java.util.Date date = new java.util.Date();

                    DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
                    String dateString = df.format(date);

                    FileName = path + "/" + DAJCE.DAJCE_DEBUG_FILE_NAME + "-" + dateString +
                        ".log";

                }
                // Opened in append mode and closed on each call; synchronized keeps concurrent
                // entries from interleaving.
                debugFile = new FileOutputStream(FileName, true);

                java.text.SimpleDateFormat df = new java.text.SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss  ");
                debugFile.write(df.format(new Date()).getBytes());
                debugFile.write(inStr.getBytes());

                debugFile.close();

              }
              catch (Exception e)
              {
                  // Failures are printed and not thrown to the caller.
                  e.printStackTrace();
              }
        }
    }
}
