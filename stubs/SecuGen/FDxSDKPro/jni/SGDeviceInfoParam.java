// Stand-in for SecuGen FDx SDK Pro's SGDeviceInfoParam: only the fields SecureGenCli reads.
package SecuGen.FDxSDKPro.jni;

public class SGDeviceInfoParam
{
    public int imageWidth;
    public int imageHeight;
}
