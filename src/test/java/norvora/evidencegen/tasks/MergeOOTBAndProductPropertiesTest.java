/*
 * Exercises MergeOOTBAndProductProperties.main by building fixture files under a JUnit temporary
 * folder, running main with the build directory first and the OOTB directory second, then reading
 * the build directory back as Properties. The tests expect .properties files to be merged key by
 * key with build values winning, other files skipped, and a one-element argument array refused by
 * both merge tasks. The static write and read helpers are package-visible so
 * MergeWidgetDomainsTest reuses them.
 */
package norvora.evidencegen.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MergeOOTBAndProductPropertiesTest {
  /**
   * Each test gets a fresh root that is deleted afterwards, so the fixed folder names "ootb" and
   * "build" never clash between tests.
   */
  @Rule public TemporaryFolder tmp=new TemporaryFolder();

  static File write(File dir, String name, String text) throws Exception {
    File file=new File(dir,name);
    Files.writeString(file.toPath(),text);
    return file;
  }

  static Properties read(File file) throws Exception {
    Properties props=new Properties();
    try (FileInputStream in=new FileInputStream(file)) { props.load(in); }
    return props;
  }

  private File ootbDir() throws Exception {
    File ootb=tmp.newFolder("ootb");
    write(ootb,"a.properties","one=1\ntwo=2\n");
    write(ootb,"b.properties","three=3\n");
    // c.txt holds a valid key=value line, so its absence from the build directory shows filtering
    // by file extension rather than by content.
    write(ootb,"c.txt","four=4\n");
    return ootb;
  }

  @Test
  public void createsBuildDirWithOOTBFiles() throws Exception {
    // build is only a path that does not yet exist, so this test expects main to create the
    // directory.
    File ootb=ootbDir(), build=new File(tmp.getRoot(),"build");
    MergeOOTBAndProductProperties.main(new String[] {build.getPath(),ootb.getPath()});
    Properties a=read(new File(build,"a.properties"));
    assertEquals("1",a.getProperty("one"));
    assertEquals("2",a.getProperty("two"));
    assertEquals("3",read(new File(build,"b.properties")).getProperty("three"));
    assertFalse(new File(build,"c.txt").exists());
  }

  @Test
  public void productValuesWinAndProductOnlyFilesStay() throws Exception {
    File ootb=ootbDir(), build=tmp.newFolder("build");
    write(build,"a.properties","two=22\nfive=5\n");
    File productOnly=write(build,"p.properties","six=6\n");
    MergeOOTBAndProductProperties.main(new String[] {build.getPath(),ootb.getPath()});
    Properties a=read(new File(build,"a.properties"));
    assertEquals("1",a.getProperty("one"));
    assertEquals("22",a.getProperty("two"));
    assertEquals("5",a.getProperty("five"));
    // three exists only in the OOTB b.properties, so the merge is expected to pair files by name
    // and not pool keys across files.
    assertNull(a.getProperty("three"));
    assertEquals("3",read(new File(build,"b.properties")).getProperty("three"));
    // Comparing raw text requires the product-only file to stay exactly as written, not
    // re-serialized.
    assertEquals("six=6\n",Files.readString(productOnly.toPath()));
  }

  @Test
  public void wrongArgumentCountIsRefused() {
    String[] args={"a"};
    // fail() throws an AssertionError, which is not a RuntimeException, so a missing refusal is
    // not swallowed by the catch.
    try { MergeOOTBAndProductProperties.main(args); fail(); }
    catch (RuntimeException e) { assertEquals("Incorrect arguments specified.",e.getMessage()); }
    try { MergeWidgetDomains.main(args); fail(); }
    catch (RuntimeException e) { assertEquals("Incorrect arguments specified.",e.getMessage()); }
  }
}
