// Stand-in for SecuGen FDx SDK Pro's JSGFPLib and the reader it drives, with only the calls SecureGenCli makes.
// No reader is attached: the sensor is a file. The system property secugen.image names a raw 8-bit grayscale
// frame of WIDTH x HEIGHT pixels, row by row. Templates are made and matched by SourceAFIS.
package SecuGen.FDxSDKPro.jni;

import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class JSGFPLib
{
    private static final int WIDTH = 260;
    private static final int HEIGHT = 300;
    private static final int MAX_TEMPLATE_SIZE = 4096;

    private static final long ERROR_TIMEOUT = 1L;
    private static final long ERROR_BAD_FRAME = 2L;
    private static final long ERROR_BAD_TEMPLATE = 3L;

    public long jniLoadStatus = 0L;
    private long lastError = 0L;

    /**
     * devName is ignored and nothing is opened here; the SDK's Init uses it to choose the reader
     * model.
     */
    public long Init(long devName)
    {
        return lastError = 0L;
    }

    public long GetLastError()
    {
        return lastError;
    }

    public long GetMinexVersion(int[] extractorVersion, int[] matcherVersion)
    {
        extractorVersion[0] = matcherVersion[0] = Integer.parseInt(FingerprintCompatibility.version().replaceAll("\\D", ""));
        return lastError = 0L;
    }

    public long OpenDevice(long devId)
    {
        return lastError = 0L;
    }

    public long Close()
    {
        return lastError = 0L;
    }

    public long GetDeviceInfo(SGDeviceInfoParam deviceInfo)
    {
        deviceInfo.imageWidth = WIDTH;
        deviceInfo.imageHeight = HEIGHT;
        return lastError = 0L;
    }

    /**
     * The flag is ignored here, while the SDK switches the reader's LED.
     */
    public long SetLedOn(boolean on)
    {
        return lastError = 0L;
    }

    // Waits up to timeout ms for a finger, that is for the frame file to be there, and reads it into buffer
    public long GetImageEx(byte[] buffer, int timeout, int dispWnd, int quality)
    {
        String image = System.getProperty("secugen.image");
        long deadline = System.currentTimeMillis() + timeout;
        try
        {
            while (image == null || !Files.exists(Path.of(image)))
            {
                if (System.currentTimeMillis() >= deadline)
                {
                    return lastError = ERROR_TIMEOUT;
                }
                Thread.sleep(50);
            }
            byte[] frame = Files.readAllBytes(Path.of(image));
            if (frame.length != buffer.length)
            {
                return lastError = ERROR_BAD_FRAME;
            }
            System.arraycopy(frame, 0, buffer, 0, frame.length);
            return lastError = 0L;
        }
        catch (IOException | InterruptedException ex)
        {
            return lastError = ERROR_BAD_FRAME;
        }
    }

    // Quality from contrast: a standard deviation of 64 grey levels or more scores 100
    public long GetImageQuality(int width, int height, byte[] image, int[] quality)
    {
        double sum = 0, squares = 0;
        for (int i = 0; i < width * height; i++)
        {
            int pixel = image[i] & 0xFF;
            sum += pixel;
            squares += pixel * pixel;
        }
        double mean = sum / (width * height);
        double deviation = Math.sqrt(Math.max(0, squares / (width * height) - mean * mean));
        quality[0] = (int) Math.min(100, Math.round(deviation * 100 / 64));
        return lastError = 0L;
    }

    /**
     * The format is ignored, so templates stay SourceAFIS bytes, whereas the SDK switches between
     * its SG400, ANSI 378 and ISO 19794 formats.
     */
    public long SetTemplateFormat(short format)
    {
        return lastError = 0L;
    }

    public long GetMaxTemplateSize(int[] size)
    {
        size[0] = MAX_TEMPLATE_SIZE;
        return lastError = 0L;
    }

    public long CreateTemplate(SGFingerInfo fingerInfo, byte[] image, byte[] minTemplate)
    {
        byte[] template = new FingerprintTemplate(new FingerprintImage(WIDTH, HEIGHT, image)).toByteArray();
        if (template.length > minTemplate.length)
        {
            return lastError = ERROR_BAD_TEMPLATE;
        }
        System.arraycopy(template, 0, minTemplate, 0, template.length);
        return lastError = 0L;
    }

    public long GetTemplateSize(byte[] minTemplate, int[] size)
    {
        FingerprintTemplate template = parse(minTemplate);
        if (template == null)
        {
            return lastError = ERROR_BAD_TEMPLATE;
        }
        size[0] = template.toByteArray().length;
        return lastError = 0L;
    }

    public long GetMatchingScore(byte[] minTemplate1, byte[] minTemplate2, int[] score)
    {
        FingerprintTemplate probe = parse(minTemplate1);
        FingerprintTemplate candidate = parse(minTemplate2);
        if (probe == null || candidate == null)
        {
            return lastError = ERROR_BAD_TEMPLATE;
        }
        score[0] = (int) new FingerprintMatcher(probe).match(candidate);
        return lastError = 0L;
    }

    // Matched when the score reaches 8 per security level: SourceAFIS's usual 40 at the normal level 5
    public long MatchTemplate(byte[] minTemplate1, byte[] minTemplate2, long secuLevel, boolean[] matched)
    {
        int[] score = new int[1];
        long err = GetMatchingScore(minTemplate1, minTemplate2, score);
        matched[0] = err == 0L && score[0] >= 8 * secuLevel;
        return err;
    }

    private static FingerprintTemplate parse(byte[] minTemplate)
    {
        try
        {
            return new FingerprintTemplate(minTemplate);
        }
        catch (RuntimeException ex)
        {
            return null;
        }
    }
}
