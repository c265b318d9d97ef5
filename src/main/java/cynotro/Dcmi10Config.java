/*
 * Loads plug-in settings from two XML files into public static fields that other classes read.
 * readConfig derives a plugins directory from the system property naming the main configuration
 * file, or uses bare file names when that property is unset. It then reads an inlet temperature
 * sensor number from Nm15PluginConfig.xml and fills per-model tables of power-limit ranges,
 * sampling-frequency ranges, correction-time ranges and power-range search parameters from
 * CynoTroConfig.xml. Parse failures are logged rather than thrown, and a bad model entry skips
 * only that entry.
 */
package cynotro;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;

import java.io.File;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Dcmi10Config {

	/**
	 * -1 means there is no usable sensor number. It is set when the Nm15 file has no Nm15Sensor
	 * element or its InletTempSensorNum does not parse, and the field keeps its previous value if
	 * that file cannot be read.
	 */
	public static int thermalSensorNum=-1;
	//try read range from CynoTroConfig.xml and put to the following tables
	public static Hashtable<String, PowerDrawRange> powerLimitRangeTable=new Hashtable<String, PowerDrawRange>();
	public static Hashtable<String, SamplingPeriod> samplingPeriodRangeTable=new Hashtable<String, SamplingPeriod>();
	/**
	 * All four tables are keyed by the name attribute of each Dcmi10NodeModel element. Entries are
	 * only put, never removed, so a repeated readConfig keeps models that were dropped from the
	 * file.
	 */
	public static Hashtable<String, SamplingPeriod> correctionTimeRangeTable=new Hashtable<String, SamplingPeriod>();
	
	// parameters for the power range search
	public static Hashtable<String, PowerRangeSearchParameters> powerRangeSearchParametersTable=new Hashtable<String, PowerRangeSearchParameters>();

	public final static String DcmConfigFile = "com.intel.dcm.configfile";
	public final static String Nm15PluginConfigRelativeFilePath = "bin//plugins//";
	/**
	 * readConfig replaces this relative part of the main config path with the plugins directory;
	 * for example, /opt/app/conf/user.config.xml becomes /opt/app/bin//plugins//.
	 */
	public final static String DcmConfigRelativeFilePathInLinux = "conf/user.config.xml";
	public final static String DcmConfigRelativeFilePathInWin = "conf\\user.config.xml";

	public final static String Nm15PluginConfigFilename = "Nm15PluginConfig.xml";
	public final static String DcmiPluginConfigFileName = "CynoTroConfig.xml";

	private Dcmi10Config() {
		// Do nothing. This object is not meant to be instantiated.
	}
	public static void readConfig() throws Exception {
		String PluginConfigPath=null;
		DocumentBuilderFactory sensorDbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities in the configuration files
		sensorDbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sensorDbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// The same builder parses both files one after the other.
		DocumentBuilder sensorDb = sensorDbf.newDocumentBuilder();
		String DcmConfigPath=System.getProperty(DcmConfigFile); 
		String Nm15ConfigFilePath;
		if(DcmConfigPath != null) {
			// The Windows-style suffix is checked first. If neither suffix is present, replace
			// returns the path unchanged and the file names are appended to the whole main config
			// path.
			if (DcmConfigPath.contains(DcmConfigRelativeFilePathInWin))
				PluginConfigPath=DcmConfigPath.replace(DcmConfigRelativeFilePathInWin , Nm15PluginConfigRelativeFilePath);
			else
				PluginConfigPath=DcmConfigPath.replace(DcmConfigRelativeFilePathInLinux , Nm15PluginConfigRelativeFilePath);

			Nm15ConfigFilePath = PluginConfigPath.concat(Nm15PluginConfigFilename);
		} else {
			// A bare file name is resolved against the JVM's working directory.
			Nm15ConfigFilePath=Nm15PluginConfigFilename;
		}
		try {
			Document sensorDoc = sensorDb.parse(new File(Nm15ConfigFilePath));
			sensorDoc.normalize();
			NodeList links = sensorDoc.getElementsByTagName("Nm15Sensor");
                        if (links.getLength() == 0) {
                            thermalSensorNum = -1;
                        } else {
			    //Alway chose the first node
			    Element element = (Element) links.item(0);
                            String sensorNumberStr;
                            sensorNumberStr = element.getAttribute("InletTempSensorNum");
                            try {
                                thermalSensorNum = Integer.parseInt(sensorNumberStr);
                            } catch (Exception e) {
                                thermalSensorNum = -1;
                            }
		        }
		}catch (Exception e) {
                        PluginLogger.error("Fail to read Nm15 plug-in configuration file: " + Nm15ConfigFilePath);
			// Only the exception class name is logged, not its message.
			PluginLogger.error(e.getClass().getName());  
		} 
		  
		String DcmiConfigFilePath;
		Document sensorDoc;
		// PluginConfigPath is still null only when the system property was unset.
		if (PluginConfigPath!= null) {
			DcmiConfigFilePath = PluginConfigPath.concat(DcmiPluginConfigFileName);
		} else {
			DcmiConfigFilePath = DcmiPluginConfigFileName;
		}
		try {
			sensorDoc = sensorDb.parse(new File(DcmiConfigFilePath));
		}catch (Exception e) {
			PluginLogger.warn("No other specific configuration settings loaded... ");  
			// A missing or unparsable CynoTroConfig.xml leaves all four tables as they were, and
			// the method returns normally.
			return;
		}
		sensorDoc.normalize();
		NodeList links = sensorDoc.getElementsByTagName("Dcmi10NodeModel");
		for (int i=0;i<links.getLength();i++){
			// New objects are created for each element so that each table entry holds its own
			// instance.
			PowerDrawRange rangePowerDraw=new PowerDrawRange();
			SamplingPeriod rangeSamplingPeriod=new SamplingPeriod();
			
			try{
				
				Element element = (Element) links.item(i);
	   
				String modelName=element.getAttribute("name");//model name
				String modelType=element.getAttribute("type");
				
				// process range for power or range for sampling rate or correction time
				if (element.hasAttribute("minValue")&&element.hasAttribute("maxValue")){
					
					if (modelType.equals("PowerLimitRange")) {
						rangePowerDraw.minPowerDraw = Integer.parseInt(element.getAttribute("minValue"));
						rangePowerDraw.maxPowerDraw = Integer.parseInt(element.getAttribute("maxValue"));
						powerLimitRangeTable.put(modelName, rangePowerDraw);
					}else if (modelType.equals("SamplingFrequencyRange")){
						rangeSamplingPeriod.minVal = Integer.parseInt(element.getAttribute("minValue"));
						rangeSamplingPeriod.maxVal = Integer.parseInt(element.getAttribute("maxValue"));
						samplingPeriodRangeTable.put(modelName, rangeSamplingPeriod);
					}else if(modelType.equals("CorrectionTimeRange")) {
						rangeSamplingPeriod.minVal = Integer.parseInt(element.getAttribute("minValue"));
						rangeSamplingPeriod.maxVal = Integer.parseInt(element.getAttribute("maxValue"));
						correctionTimeRangeTable.put(modelName, rangeSamplingPeriod) ;
					}
				} else if(modelType.equals("PowerRangeSearchParameters")) {// process search parameter for power range
					PowerRangeSearchParameters powerRangeSearchParas = new PowerRangeSearchParameters();
					// All four step attributes must parse as integers; an absent attribute makes
					// parseInt throw, so the catch below skips the element and leaves any earlier
					// entry for that name untouched.
					powerRangeSearchParas.firstDownStep=Integer.parseInt(element.getAttribute("firstDownStep"));
					powerRangeSearchParas.firstUpStep=Integer.parseInt(element.getAttribute("firstUpStep"));
					powerRangeSearchParas.downStep=Integer.parseInt(element.getAttribute("downStep"));
					powerRangeSearchParas.upStep=Integer.parseInt(element.getAttribute("upStep"));
					
					powerRangeSearchParametersTable.put(modelName, powerRangeSearchParas);
					
				}
			}catch(Exception ex){
				// The failure is logged with its cause, and the loop continues with the next
				// element.
				PluginLogger.error("Skipped a Dcmi10NodeModel entry of " + DcmiConfigFilePath + ": " + ex);
			}
		}
	}

}
