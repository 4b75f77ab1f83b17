/*
 * Command-line tool that keeps a list of employee fingerprint templates in the serialized file
 * fingers.dat and uses a fingerprint reader through the JSGFPLib JNI wrapper. main parses options,
 * loads the list, then applies enroll, delete, list and verify in that order before writing the
 * whole list back. Each capture goes through getFingerPrint, which opens a library instance with
 * initBioLib, reads device info, grabs an image and turns it into an SG400 template. Verification
 * compares a fresh template against every stored one with testMinutiaeMatch. The static
 * readTimeout is set in main before any capture and read by getImage.
 */
package com.jalbevel;

import SecuGen.FDxSDKPro.jni.JSGFPLib;
import SecuGen.FDxSDKPro.jni.SGDeviceInfoParam;
import SecuGen.FDxSDKPro.jni.SGFingerInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class SecureGenCli {

    /**
     * Capture timeout passed to GetImageEx; it defaults to 10000 when -t is absent and must be set
     * before getImage runs.
     */
    private static int readTimeout;

    /**
     * @param args the command line arguments
     * @throws org.apache.commons.cli.ParseException
     * @throws java.io.IOException
     * @throws java.lang.ClassNotFoundException
     */
    public static void main(String[] args) throws ParseException, IOException, ClassNotFoundException {
        List<EmpData> empList = new ArrayList<>();
        
        Options options = new Options();
        options.addOption("enroll", true, "Enroll  <Employe ID> as argument ");
        options.addOption("name", true, "Enter Employe Name");
        options.addOption("verify", false, "Verify finger print ");
        options.addOption("delete", true, "Delete finger print of <Employe ID> as arument");
        options.addOption("list", false, "Show list of eployers");
        options.addOption("h", "hostaddress", false, "Set Host address Biometric connected to");
        options.addOption("L", "Listen server", true," <Port> as argument Work as server connected to BIO device ");
        options.addOption("t", "timeout", true, "Set maximum time to read from Biometric device");
        
        CommandLineParser parser = new DefaultParser();
        CommandLine line = parser.parse( options, args );
        // A non-numeric -t value makes parseInt throw NumberFormatException before fingers.dat is
        // touched.
        readTimeout = Integer.parseInt(line.getOptionValue("t", "10000"));
        
        // The -enroll value is echoed even when it is empty, although the empty value skips
        // enrolment further down.
        if (line.hasOption("enroll"))
        {
            System.out.println(line.getOptionValue("enroll"));
        }
 		
		// The path is relative, so the list lives in the working directory; a missing or
		// zero-length file leaves empList empty.
		File empfingers = new File("fingers.dat");
		
        if (empfingers.exists() && empfingers.length() > 0)
        {
            FileInputStream fis = new FileInputStream(empfingers);
            ObjectInputStream ois = new ObjectInputStream(fis);
            // The filter accepts only ArrayList, EmpData and java.lang classes and rejects all
            // others, so readObject throws InvalidClassException if the stream holds any other
            // type.
            ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                    "java.util.ArrayList;com.jalbevel.EmpData;java.lang.*;!*"));
            
            empList = (ArrayList<EmpData>) ois.readObject();
            ois.close();
        }
        
        if (line.hasOption("enroll") && !"".equals(line.getOptionValue("enroll")))
        {
            // Duplicate IDs are refused here, so at most one entry per ID is added by this path.
            if (existEmpData(line.getOptionValue("enroll"), empList))
            {
                System.out.println("Elplyee already exist");
            }
            else
            {
                EmpData empdata = new EmpData();

                empdata.setEmp_id(line.getOptionValue("enroll"));
                empdata.setEmp_name(line.getOptionValue("name", ""));
                // If no image is read, getFingerPrint throws IOException, which leaves main before
                // the save step, so fingers.dat keeps its old contents.
                empdata.setSG400minutiaeBuffer(getFingerPrint());
                empList.add(empdata);
            }
        }
        
        if (line.hasOption("delete") && !"".equals(line.getOptionValue("delete")))
        {
            // Removes every entry with this ID. An unknown ID leaves the list unchanged.
            empList = deleteEmpData(line.getOptionValue("delete"), empList);
            
        }
        
        if (line.hasOption("list"))
            listEmpData(empList);
        
        if (line.hasOption("verify"))
        {
            // The probe record only carries the captured template; its ID is filled from the match
            // result, and it is never added to empList.
            EmpData     empdata;
            
            empdata = new EmpData();

            empdata.setEmp_name("");
            empdata.setSG400minutiaeBuffer(getFingerPrint());
            
            empdata.setEmp_id(findEmpByFinger(empdata, empList));
            
            // Prints an empty ID when nothing matched or the list was empty.
            System.out.println("User id is :" +  empdata.getEmp_id());
        }
        
            // Opening the stream truncates fingers.dat. The list is then rewritten on every
            // successful run, including a plain -list run or one with no options.
            FileOutputStream fos = new FileOutputStream(empfingers);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(empList);
        
        oos.close();
    }

    // Compare emptDATA whith data in empList variable
    private static String findEmpByFinger(EmpData emptorec, List<EmpData> empList) 
    {
        // Goes through the list in order and returns the first matching ID, so with several
        // matching templates the earliest enrolled one wins.
        for (EmpData empData : empList) 
        {
            // A separate library instance is opened and initialised for each stored template. It
            // is closed after a non-match.
            JSGFPLib sgfplib = initBioLib();
            
            if (testMinutiaeMatch(sgfplib, emptorec.getSG400minutiaeBuffer(), empData.getSG400minutiaeBuffer()))
            {
                System.out.println("emp : " + empData.getEmp_id());
                sgfplib = null;
                return empData.getEmp_id();
            }
            
            sgfplib.Close();
            sgfplib = null;
        }
        
        // An empty string signals no match, including when empList is empty.
        return "";
    }
    
    //  Get finger image
    
    private static byte[] getFingerPrint() throws IOException
    {
        // The device info supplies the image width and height that getImage uses to size its
        // buffer.
        JSGFPLib sgfplib = initBioLib();
        SGDeviceInfoParam deviceInfo = GetDeviceInfo(sgfplib);        
       
        byte[] imageBuffer1 = getImage(sgfplib, deviceInfo);
        int[] quality = getImgageQuality(sgfplib, deviceInfo, imageBuffer1);
        int[] maxTemplateSize = getMaxTemplateSize(sgfplib);

        // This zero-filled buffer is what gets returned if createTemplate throws, since the
        // assignment below then never happens.
        byte[] SG400minutiaeBuffer1 = new byte[maxTemplateSize[0]];
        
        try {
            SG400minutiaeBuffer1 = createTemplate(sgfplib, getFingetInfo(), imageBuffer1, maxTemplateSize);
        } catch (IOException ex) {
            Logger.getLogger(SecureGenCli.class.getName()).log(Level.SEVERE, null, ex);
        }

        System.out.println("Call Close()");
        sgfplib.Close(); 
        sgfplib = null;
        imageBuffer1 = null;
        return SG400minutiaeBuffer1;
    }

    private static JSGFPLib initBioLib()
    {
       JSGFPLib	sgfplib = null;

	sgfplib = new JSGFPLib();

	// The load failure is only reported; execution continues into Init with the same instance.
	if ((sgfplib == null) || (sgfplib.jniLoadStatus == 201L))
	{
            System.out.println("An error occurred while loading JSGFPLIB.DLL JNI Wrapper");
	}

        // Init, GetMinexVersion and OpenDevice run in this order on each call. The caller owns the
        // returned instance and closes it.
        long err = sgfplib.Init(255L);
        err = sgfplib.GetLastError();
        
	int[] extractorVersion = new int[1];
        int[] matcherVersion = new int[1];
        err = sgfplib.GetMinexVersion(extractorVersion, matcherVersion);
        err = sgfplib.OpenDevice(957L);
        err = sgfplib.GetLastError();
            
        return sgfplib;
    }
    
    private static byte[] getImage(JSGFPLib sgfplib, SGDeviceInfoParam deviceInfo) throws IOException
    {
	int[] 	quality = new int[1];
        // One byte per pixel: a 260 by 300 image gives a 78000-byte buffer.
        byte[] imageBuffer1 = new byte[deviceInfo.imageHeight*deviceInfo.imageWidth];

        // TO SET LED ON
        long err = sgfplib.SetLedOn(true);
        System.out.println("SetLedOn returned : [" + err + "]");

        int	timeout = readTimeout;
        int	image_quality = 50;
        
        // Waits up to readTimeout for a finger and asks for an image quality of at least 50. Any
        // nonzero result becomes an IOException.
        err = sgfplib.GetImageEx(imageBuffer1, timeout, 0, image_quality);
        System.out.println("GetImageEx returned : [" + err + "]");

        if (err == 0L)
        {
            err = sgfplib.GetImageQuality(deviceInfo.imageWidth, deviceInfo.imageHeight, imageBuffer1, quality);
            System.out.println("GetImageQuality returned : [" + err + "]");
            System.out.println("Image Quality is : [" + quality[0] + "]");
            System.out.println("SetLedOn returned : [" + err + "]");
        }
        else
        {
            throw new IOException("No finger image read, GetImageEx returned : [" + err + "]");
        }
        
        return imageBuffer1;
    }
    
    // Check is empData exist in empList
    private static boolean existEmpData(String empID, List<EmpData> empList)
    {

            for (EmpData empData : empList) 
            {
                // Exact, case-sensitive comparison; it returns true on the first equal ID.
                if (empData.getEmp_id().equals(empID))
                {
                    return true;
                }
            }

        return false;
    }

    // showemps
    private static void listEmpData(List<EmpData> empList)
    {

        for (EmpData empData : empList) 
        {
            // Each ID is followed by an extra blank line, because println adds a newline after the
            // embedded one.
            System.out.println("employee :" + empData.getEmp_id() + "\n");
        }

    }
    
    // Delete employees
    private static List<EmpData> deleteEmpData(String empID, List<EmpData> empList)
    {

        // The iterator's remove is used so entries can be dropped during the loop without a
        // ConcurrentModificationException.
        Iterator<EmpData> iterator = empList.iterator();
        while (iterator.hasNext()) 
        {
            // Each element is read once with next, and remove deletes exactly that element.
            if (iterator.next().getEmp_id().equals(empID))
            {
                iterator.remove();
            }
        }
        
        return empList;
    }
    
    // Match SG400minutiaeBuffer1 and SG400minutiaeBuffer2 Minitues and return is they equals at some extent 
    private static boolean testMinutiaeMatch(JSGFPLib sgfplib, byte[] SG400minutiaeBuffer1, byte[] SG400minutiaeBuffer2)
    {
        final short TEMPLATE_FORMAT_SG400 = 0x0200;
        final long SG_SL_NORMAL = 5;
        boolean[] matched = new boolean[1];
        int[] score = new int[1];
	matched[0] = false;
        score[0] = 0;
        
        // The format is set before matching so both buffers are read as SG400 templates, the
        // format they were created in.
        long err = sgfplib.SetTemplateFormat(TEMPLATE_FORMAT_SG400);
        err = sgfplib.MatchTemplate(SG400minutiaeBuffer1, SG400minutiaeBuffer2, SG_SL_NORMAL, matched);
        // The score is fetched but not used. Only the matched flag from MatchTemplate decides the
        // result.
        err = sgfplib.GetMatchingScore(SG400minutiaeBuffer1, SG400minutiaeBuffer2, score);
        
        return matched[0];
    }

    private static SGDeviceInfoParam GetDeviceInfo(JSGFPLib sgfplib)
    {
        System.out.println("Call GetDeviceInfo()");
        SGDeviceInfoParam deviceInfo = new SGDeviceInfoParam();
        sgfplib.GetDeviceInfo(deviceInfo);
        return deviceInfo;
    }
    
    private static SGFingerInfo getFingetInfo()
    {
        SGFingerInfo fingerInfo = new SGFingerInfo();
        int[] 	quality = new int[1];
        // Finger number 7 also names the template file written by createTemplate, giving 7.sg400.
        fingerInfo.FingerNumber = 7;
        // quality is a fresh array, so ImageQuality is always 0 here.
        fingerInfo.ImageQuality = quality[0];
        fingerInfo.ImpressionType = 0;
        fingerInfo.ViewNumber = 1;
        return fingerInfo;
    }
    
    private static int[] getMaxTemplateSize(JSGFPLib sgfplib)
    {        
        final short TEMPLATE_FORMAT_SG400 = 0x0200;
        int[] 	maxSize = new int[1];
        
        System.out.println("Call SetTemplateFormat(SG400)");
        // The format must be set before GetMaxTemplateSize so that the size reported applies to
        // SG400 templates.
        long err = sgfplib.SetTemplateFormat(TEMPLATE_FORMAT_SG400);
        System.out.println("SetTemplateFormat returned : [" + err + "]");
        System.out.println("Call GetMaxTemplateSize()");
        err = sgfplib.GetMaxTemplateSize(maxSize);
        System.out.println("GetMaxTemplateSize returned : [" + err + "]");
        System.out.println("Max SG400 Template Size is : [" + maxSize[0] + "]");
        
        // Returned as a one-element array; callers read index 0.
        return maxSize;
    }
    
    private static byte[] createTemplate(JSGFPLib sgfplib, SGFingerInfo fingerInfo, byte[] imageBuffer1, int[] maxSize) throws IOException
    {
        FileOutputStream fout = null;
        PrintStream	fp = null;

        int[] size = new int[1];
        byte[] SG400minutiaeBuffer1 = new byte[maxSize[0]];
        // The buffer is allocated at the maximum size, and CreateTemplate fills it from the image.
        long err = sgfplib.CreateTemplate(fingerInfo, imageBuffer1, SG400minutiaeBuffer1);

        // GetTemplateSize reports how many bytes of the buffer the template actually uses.
        err = sgfplib.GetTemplateSize(SG400minutiaeBuffer1, size);

        if (err == 0L)
        {
            try {
                // Every capture overwrites the same file in the working directory, so it only
                // holds the latest template.
                fout = new FileOutputStream(fingerInfo.FingerNumber + ".sg400");
            } catch (FileNotFoundException ex) {
                Logger.getLogger(SecureGenCli.class.getName()).log(Level.SEVERE, null, ex);
                // If the file cannot be opened, the error is logged and the template is still
                // returned.
                return SG400minutiaeBuffer1;
            }
            fp = new PrintStream(fout);
            // Only the used size[0] bytes are written, while the returned buffer keeps its full
            // maximum length.
            fp.write(SG400minutiaeBuffer1, 0, size[0]);
            fp.close();
            fout.close();

            fp = null;
            fout = null;
	}
        
        return SG400minutiaeBuffer1;
    }

    private static int[] getImgageQuality(JSGFPLib sgfplib, SGDeviceInfoParam deviceInfo, byte[] imageBuffer1)
    {
        int[] quality = new int[1];
        // The result code is ignored, and a zero is returned if the call leaves the array
        // untouched.
        sgfplib.GetImageQuality(deviceInfo.imageWidth, deviceInfo.imageHeight, imageBuffer1, quality);
        return quality;        
    }
}
