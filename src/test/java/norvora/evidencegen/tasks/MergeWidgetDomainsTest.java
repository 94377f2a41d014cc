/*
 * Runs MergeWidgetDomains.main with an evidence XML file, a comma-separated list of model XML
 * files and an output directory, then checks the per-entity Domains.properties files it writes.
 * The fixtures are built so each expected key can come from only one source. Only fields in
 * clusters with view="Yes" are expected. Ordinary fields take their domain from the entity's
 * class. Non-evidence and related-entity fields take it from suffixed struct classes. The
 * case-participant metatypes map to CONCERN_ROLE_NAME.
 */
package norvora.evidencegen.tasks;

import static norvora.evidencegen.tasks.MergeOOTBAndProductPropertiesTest.read;
import static norvora.evidencegen.tasks.MergeOOTBAndProductPropertiesTest.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MergeWidgetDomainsTest {
  @Rule public TemporaryFolder tmp=new TemporaryFolder();

  /**
   * Income's visible cluster mixes an on-entity column, a notOnEntity column, a related-entity
   * attribute and the three case-participant metatypes. The view="No" cluster holds hidden, which
   * must not appear in the output.
   */
  private static final String kEvidenceXml=
      "<EvidenceEntities>\n"
    + " <EvidenceEntity name=\"Income\">\n"
    + "  <Cluster view=\"Yes\">\n"
    + "   <Field columnName=\"amount\" notOnEntity=\"No\"/>\n"
    + "   <Field columnName=\"note\" notOnEntity=\"Yes\"/>\n"
    + "   <Field columnName=\"relAmount\" notOnEntity=\"No\" metatype=\"RELATED_ENTITY_ATTRIBUTE\"/>\n"
    + "   <Field notOnEntity=\"No\" metatype=\"PARENT_CASE_PARTICIPANT_ROLE_ID\" name=\"Parent\"/>\n"
    + "   <Field notOnEntity=\"No\" metatype=\"EMPLOYER_CASE_PARTICIPANT_ROLE_ID\" name=\"Employer\"/>\n"
    + "   <Field notOnEntity=\"No\" metatype=\"DISPLAY_CASE_PARTICIPANT\"/>\n"
    + "  </Cluster>\n"
    + "  <Cluster view=\"No\"><Field columnName=\"hidden\" notOnEntity=\"No\"/></Cluster>\n"
    + " </EvidenceEntity>\n"
    + " <EvidenceEntity name=\"Asset\">\n"
    + "  <Cluster view=\"Yes\"><Field columnName=\"value\" notOnEntity=\"No\"/></Cluster>\n"
    + " </EvidenceEntity>\n"
    + "</EvidenceEntities>\n";

  /**
   * note is also declared on class Other with type WRONG, so a correct COMMENT result proves
   * lookup goes through IncomeNonEvidenceDetails. hidden has a domain here, so its absence is due
   * only to view="No".
   */
  private static final String kModel1Xml=
      "<MODEL>\n"
    + " <CLASS NAME=\"Income\" STEREOTYPE=\"entity\"><CLASS.ATTRIBUTE NAME=\"amount\" TYPE=\"MONEY\"/>"
    + "<CLASS.ATTRIBUTE NAME=\"hidden\" TYPE=\"HIDDEN\"/></CLASS>\n"
    + " <CLASS NAME=\"Other\" STEREOTYPE=\"entity\"><CLASS.ATTRIBUTE NAME=\"note\" TYPE=\"WRONG\"/></CLASS>\n"
    + " <CLASS NAME=\"IncomeNonEvidenceDetails\" STEREOTYPE=\"struct\"><CLASS.ATTRIBUTE NAME=\"note\" TYPE=\"COMMENT\"/></CLASS>\n"
    + " <CLASS NAME=\"IncomeRelatedEntityAttributesDetails\" STEREOTYPE=\"struct\">"
    + "<CLASS.ATTRIBUTE NAME=\"relAmount\" TYPE=\"RELATED_MONEY\"/></CLASS>\n"
    + " <CLASS NAME=\"Asset\" STEREOTYPE=\"entity\"><CLASS.ATTRIBUTE NAME=\"value\" TYPE=\"ASSET_VALUE\"/></CLASS>\n"
    + "</MODEL>\n";

  /**
   * The extension class for Income should replace MONEY with EXTENDED_MONEY. The second entity
   * definition of Asset is expected not to override the first.
   */
  private static final String kModel2Xml=
      "<MODEL>\n"
    + " <CLASS NAME=\"Asset\" STEREOTYPE=\"entity\"><CLASS.ATTRIBUTE NAME=\"value\" TYPE=\"LATER_VALUE\"/></CLASS>\n"
    + " <CLASS NAME=\"Income\" STEREOTYPE=\"extension\"><CLASS.ATTRIBUTE NAME=\"amount\" TYPE=\"EXTENDED_MONEY\"/></CLASS>\n"
    + "</MODEL>\n";

  @Test
  public void writesDomainsOfViewFieldsPerEntity() throws Exception {
    File dir=tmp.getRoot(), evidence=write(dir,"evidence.xml",kEvidenceXml), model1=write(dir,"model1.xml",kModel1Xml), model2=write(dir,"model2.xml",kModel2Xml);
    File out=tmp.newFolder("out");
    MergeWidgetDomains.main(new String[] {evidence.getPath(),model1.getPath()+","+model2.getPath(),out.getPath()});

    Properties income=read(new File(out,"IncomeDomains.properties"));
    assertEquals("EXTENDED_MONEY",income.getProperty("result.dtls.amount"));
    assertEquals("COMMENT",income.getProperty("result.nonEvidenceDetails.note"));
    assertEquals("RELATED_MONEY",income.getProperty("result.relatedEntityAttributes.relAmount"));
    assertEquals("CONCERN_ROLE_NAME",income.getProperty("nameOf_Parent"));
    assertEquals("CONCERN_ROLE_NAME",income.getProperty("result.EmployerCaseParticipantDetails.employerName"));
    assertEquals("CONCERN_ROLE_NAME",income.getProperty("result.caseParticipantDetails.caseParticipantName"));
    // Six keys: amount, note, relAmount and the three participant entries, with hidden excluded.
    assertEquals(6,income.size());

    Properties asset=read(new File(out,"AssetDomains.properties"));
    // ASSET_VALUE from model1 beats LATER_VALUE from model2, so a repeated entity class is not
    // taken as an override.
    assertEquals("ASSET_VALUE",asset.getProperty("result.dtls.value"));
    assertEquals(1,asset.size());
  }
}
