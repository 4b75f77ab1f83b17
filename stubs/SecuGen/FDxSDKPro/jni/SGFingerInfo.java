// Stand-in for SecuGen FDx SDK Pro's SGFingerInfo: only the fields SecureGenCli sets.
package SecuGen.FDxSDKPro.jni;

public class SGFingerInfo
{
    public int FingerNumber;
    public int ImageQuality;
    public int ImpressionType;
    public int ViewNumber;
}
