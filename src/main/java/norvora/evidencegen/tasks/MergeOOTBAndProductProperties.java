/*
 * Merges default property files with product-specific overrides. For each .properties file in the
 * OOTB directory, it loads the file, loads the same-named file from the build directory over it if
 * one exists, and writes the merged result back into the build directory. main fills both
 * directory fields before it calls processAllPropertiesFiles. A read failure is printed and only
 * that file is skipped, but a write failure becomes a RuntimeException that ends the whole run.
 */
package norvora.evidencegen.tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Properties;

public class MergeOOTBAndProductProperties {
  private String buildPropsDir,ootbPropsDir;
  private static char kUnderScore='_',kPeriod='.';
  private static String kGeneral="general";
  private static String kEmployment = "employment";
  private static String kDotProperties=".properties";
  private void processAllPropertiesFiles() {
    File ootbPropsFilesDir = new File(ootbPropsDir), productPropsFilesDir = new File(buildPropsDir);
    // Creates only the last level of the build directory, and the result is ignored, so an
    // existing directory is not an error.
    productPropsFilesDir.mkdir();
    for (File propertiesFile : ootbPropsFilesDir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name.endsWith(kDotProperties);
      }
    })) {      
      // Files are paired by name, so ootb/X.properties is merged with buildDir/X.properties.
      String productPropertiesFileName=propertiesFile.getName(), productPropertiesFilePath=buildPropsDir+File.separator+productPropertiesFileName;
      Properties props=new Properties();
      try {
        try (FileInputStream ootbIn=new FileInputStream(propertiesFile)) { props.load(ootbIn); }
        // Product properties are loaded last so they override the OOTB values.
        File productPropsFile=new File(productPropertiesFilePath);
        // Loading into the same Properties replaces shared keys and keeps keys found only in the
        // OOTB file, e.g. OOTB a=1,b=2 with product b=3 gives a=1,b=3.
        if (productPropsFile.exists()) try (FileInputStream productIn=new FileInputStream(productPropertiesFilePath)) { props.load(productIn); }
        // The product file is overwritten in place, so after a run it holds the merged set.
        writePropertiesFile(productPropsFilesDir,productPropsFile.getName(),props);
      }
      catch(IOException _ioe) {
        _ioe.printStackTrace();
      }
    }
  }
  
  public void writePropertiesFile(File dirName, String fileName, Properties chkProperties) {
    try {
      File chkPropertiesFile = new File(dirName.getAbsolutePath() + File.separator + fileName);
      // The old file is removed first, so the output holds only the merged entries that
      // Properties.store writes.
      if (chkPropertiesFile.exists()) chkPropertiesFile.delete();
      try (FileOutputStream out=new FileOutputStream(chkPropertiesFile)) { chkProperties.store(out, null); }
    } 
    catch (Exception e) {
      // The unchecked wrapper is not caught by the IOException handler in the caller, so it stops
      // the loop.
      throw new RuntimeException(e);
    }

  }  
  
  public static void main(String[] args) {
    if (args.length != 2) {
      throw new RuntimeException("Incorrect arguments specified.");
    }
      
    try {
      MergeOOTBAndProductProperties mOOTBProductPropsInst = new MergeOOTBAndProductProperties();
      // The build directory comes first in the arguments and the OOTB directory second.
      mOOTBProductPropsInst.buildPropsDir=args[0];
      mOOTBProductPropsInst.ootbPropsDir=args[1];
      mOOTBProductPropsInst.processAllPropertiesFiles();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  

}
