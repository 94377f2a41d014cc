/*
 * Builds one <Entity>Domains.properties file per evidence entity, mapping each displayed field's
 * property path to its domain type. writeDomainsPropertiesFiles runs three passes in a fixed
 * order. parseEvidenceEntitiesInfo reads the evidence-entities XML, keeps the fields found inside
 * view clusters, and records which model class holds each field. searchForDomains then SAX-parses
 * each model file and fills in domains for the attributes of those classes.
 * writeDomainPropertiesFiles prints the result. entityInfoMap and classNameToEntityMap carry state
 * between the passes, so the model pass matches nothing unless the evidence pass ran first.
 */
package norvora.evidencegen.tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class MergeWidgetDomains{

  private static final String kStruct_nonEvidenceDetails="NonEvidenceDetails";
  private static final String kStruct_relatedEntityAttributeDetails="RelatedEntityAttributesDetails";  
  private static final String kProperty_dtls="dtls.";
  private static final String kProperty_nonEvidenceDetails="nonEvidenceDetails.";
  private static final String kProperty_RelatedEntityAttributes="relatedEntityAttributes.";
  private static final String kProperty_nameOf="nameOf_";
  private static final String kProperty_result="result.";
  private static final String kProperty_employerName="employerName",kProperty_caseParticipantName="caseParticipantName";
  private static final String kProperty_upperCaseParticipantDetails="CaseParticipantDetails.",kProperty_lowerCaseParticipantDetails="caseParticipantDetails.";
  private static final String kEvidenceXml_columnNameAttribute="columnName", kEvidenceXml_notOnEntityAttribute="notOnEntity", kEvidenceXml_metatypeAttribute="metatype",kEvidenceXml_fieldElement="Field";
  private static final String kEvidenceXml_attributeValue_Yes="Yes";
  private static final String kEvidenceXml_viewAttribute="view";
  private static final String kEvidenceXml_ClusterElement="Cluster";
  private static final String kEvidenceXml_nameAttribute="name", kEvidenceXml_EvidenceEntityElement="EvidenceEntity";
  private static final String kNorvoraXml_ClassAttributeElement="CLASS.ATTRIBUTE", kNorvoraXml_StereotypeAttribute="STEREOTYPE", kNorvoraXML_NameAttribute="NAME",kNorvoraXml_ClassElement="CLASS";
  private static final String kNorvoraXml_DomainTypeAttribute="TYPE";
  
  /**
   * fieldMap is keyed by the computed column name, so a later field with the same column replaces
   * an earlier one.
   */
  class InternalEntityInfo {
    String name;
    Map<String,InternalFieldInfo> fieldMap=new HashMap<String,InternalFieldInfo>();
  }
  
  /**
   * qualifiedName is the key written to the output. domainType stays null until the model pass
   * fills it, except for case-participant fields, which get a fixed domain.
   */
  class InternalFieldInfo {
    String columnName, qualifiedName, domainType;
    boolean related,notOnEntity;
  }
  
  /**
   * modelFiles is a comma-separated list of model file locations, set directly by main.
   */
  private String evidenceEntitiesXml, modelFiles, outputDir;  
  
  private static final String kMetaTypeParentCaseParticipant="PARENT_CASE_PARTICIPANT_ROLE_ID",kMetaTypeEmployerCaseParticipant="EMPLOYER_CASE_PARTICIPANT_ROLE_ID",kMetaTypeCaseParticipantSearch="CASE_PARTICIPANT_SEARCH",kMetaTypeDisplayCaseParticipant="DISPLAY_CASE_PARTICIPANT",kMetaTypeRelatedEntityAttribute="RELATED_ENTITY_ATTRIBUTE";
  
  /**
   * Maps an entity name to its collected fields. The evidence pass fills it and the two later
   * passes read it.
   */
  private Map<String,InternalEntityInfo> entityInfoMap=new HashMap<String,InternalEntityInfo>();
  
  /**
   * Maps a model class name to an entity name: the entity's own name plus any suffixed struct
   * names that its fields live on.
   */
  private Map<String,String> classNameToEntityMap=new HashMap<String,String>();


  public void writeDomainsPropertiesFiles( String _evidenceEntitiesXml, String _outputDir) throws Exception {
    evidenceEntitiesXml=_evidenceEntitiesXml;
    outputDir=_outputDir;
    parseEvidenceEntitiesInfo();
    searchForDomains();
    writeDomainPropertiesFiles();
  }

  private void writeDomainPropertiesFiles() throws Exception {
    for (String entityName : entityInfoMap.keySet()) {
      InternalEntityInfo entityInfo=entityInfoMap.get(entityName);
      // For example, entity Income with output dir out gives out/IncomeDomains.properties.
      String domainPropertiesFileName=outputDir+File.separator+entityName+"Domains.properties";
      File file=new File(domainPropertiesFileName);
      FileOutputStream fOut = new FileOutputStream(file);
      for (String field : entityInfo.fieldMap.keySet()) {
        String qualifiedName = entityInfo.fieldMap.get(field).qualifiedName;
        String domainType = entityInfo.fieldMap.get(field).domainType;
        // Lines are built by plain concatenation with no escaping and encoded in the platform
        // default charset. Their order follows HashMap iteration, not document order.
        byte[] buffer = (qualifiedName + "=" + domainType + "\n").getBytes();
        fOut.write(buffer);        
      }
      fOut.flush();
      fOut.close();
    }
  }

  private void searchForDomains() throws Exception {
    XMLReader xmlReader=XMLReaderFactory.createXMLReader();
    xmlReader.setContentHandler(new DefaultHandler() {
      // Non-null only while inside a CLASS element whose name is in classNameToEntityMap.
      private InternalEntityInfo currentEntityInfo=null;
      private boolean extensionEntity=false;
      
      @Override
      public void endElement(String uri, String localName, String qName) throws SAXException {
        // Closing the class resets both flags, so attributes of later unmapped classes are
        // ignored.
        if (localName.equals(kNorvoraXml_ClassElement) && currentEntityInfo != null)  { currentEntityInfo=null;  extensionEntity=false;  }   
      }



      @Override
      public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equals(kNorvoraXml_ClassElement)) {          
          String className=attributes.getValue(kNorvoraXML_NameAttribute);
          if (classNameToEntityMap.containsKey(className)) {
            currentEntityInfo=entityInfoMap.get(classNameToEntityMap.get(className));
            // A STEREOTYPE of "extension" lets this class's domains replace ones already set.
            if (attributes.getValue(kNorvoraXml_StereotypeAttribute).equals("extension")) extensionEntity=true;
          }
        }
        else if (currentEntityInfo == null) ;
        else if (localName.equals(kNorvoraXml_ClassAttributeElement)) {
          String attrName=attributes.getValue(kNorvoraXML_NameAttribute);
          if (currentEntityInfo.fieldMap.containsKey(attrName))  {
            // Otherwise the first non-extension match wins. Fields that already have
            // CONCERN_ROLE_NAME keep it unless an extension class supplies a domain. For example,
            // a base class giving X and then an extension class giving Y ends as Y.
            InternalFieldInfo fieldInfo=currentEntityInfo.fieldMap.get(attrName);
            // Domains from extension classes override any domain already found.
            if (fieldInfo.domainType == null || extensionEntity)
            fieldInfo.domainType=attributes.getValue(kNorvoraXml_DomainTypeAttribute); 
          }
        }
      }
    });
    // The parts are not trimmed. They are parsed in list order with one shared handler, so file
    // order decides which non-extension domain is found first.
    String[] modelFilesSplit = modelFiles.split(",");
    for (String modelFile : modelFilesSplit) {
      xmlReader.parse(modelFile);
    }
  }

  private void parseEvidenceEntitiesInfo() throws Exception {
    // Only the entity map is reset here; classNameToEntityMap keeps its entries.
    entityInfoMap.clear();
    XMLReader xmlReader=XMLReaderFactory.createXMLReader();
    xmlReader.setContentHandler(new DefaultHandler() {
      private InternalEntityInfo currentEntityInfo=null;
      private boolean viewCluster=false;
      @Override
      public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // A new entity is kept only in the handler until its end tag stores it.
        if (localName.equals(kEvidenceXml_EvidenceEntityElement)) {
          currentEntityInfo=new InternalEntityInfo();
          currentEntityInfo.name=attributes.getValue(kEvidenceXml_nameAttribute);
        }
        else if (currentEntityInfo == null)
          return;
        else if (localName.equals(kEvidenceXml_ClusterElement)) {
          // Only fields inside clusters marked view="Yes" are recorded. The flag is cleared when
          // the cluster closes.
          if (attributes.getValue(kEvidenceXml_viewAttribute).equals(kEvidenceXml_attributeValue_Yes))  
            viewCluster=true;
        }
        else if (! viewCluster)
          return;
        else if (! localName.equals(kEvidenceXml_fieldElement))
          return;
        else {
          InternalFieldInfo fieldInfo =new InternalFieldInfo();
          String metaType=attributes.getValue(kEvidenceXml_metatypeAttribute),qualifiedName=null,caseParticipantName=null,columnName=null,domainType=null,className;
          // A missing metatype becomes empty, so the equals checks below are simply false.
          if (metaType == null) metaType="";
          boolean relatedEntityAttribute= metaType.equals(kMetaTypeRelatedEntityAttribute);
          boolean notOnEntity=attributes.getValue(kEvidenceXml_notOnEntityAttribute).equals(kEvidenceXml_attributeValue_Yes);
          if (metaType.equals(kMetaTypeParentCaseParticipant) || metaType.equals(kMetaTypeEmployerCaseParticipant)||  metaType.equals(kMetaTypeCaseParticipantSearch) || metaType.equals(kMetaTypeDisplayCaseParticipant) )  {
            caseParticipantName = attributes.getValue(kEvidenceXml_nameAttribute);
            // An empty or absent name gives "caseParticipantDetails.". A name such as claimant
            // gives "claimantCaseParticipantDetails.". The column is then this prefix plus
            // employerName or caseParticipantName.
            String participantPrefix=(caseParticipantName == null || caseParticipantName.length()== 0 ?kProperty_lowerCaseParticipantDetails:caseParticipantName+kProperty_upperCaseParticipantDetails);
            if (metaType.equals(kMetaTypeEmployerCaseParticipant))  columnName = participantPrefix+ kProperty_employerName;
            else  columnName = participantPrefix+ kProperty_caseParticipantName;
          }
          else  
            columnName=attributes.getValue(kEvidenceXml_columnNameAttribute);
          
          // The parent role uses only the participant name, e.g. name parent gives nameOf_parent.
          if (metaType.equals(kMetaTypeParentCaseParticipant)) qualifiedName = kProperty_nameOf+caseParticipantName;
          else {
            // Related attributes take precedence over notOnEntity. Employer, search and display
            // participants use result. plus their column. Ordinary fields get, for example,
            // result.dtls.amount for column amount.
            String prefix=kProperty_result;
            if (relatedEntityAttribute ) prefix+=kProperty_RelatedEntityAttributes;
            else if (metaType.equals(kMetaTypeEmployerCaseParticipant) || metaType.equals(kMetaTypeCaseParticipantSearch) || metaType.equals(kMetaTypeDisplayCaseParticipant)) ;
            else if (notOnEntity ) prefix+=kProperty_nonEvidenceDetails;
            else prefix += kProperty_dtls;
            qualifiedName=prefix+columnName;
          }


          // Case-participant fields always get CONCERN_ROLE_NAME and are never looked up in the
          // models.
          if (metaType.equals(kMetaTypeParentCaseParticipant) || metaType.equals(kMetaTypeEmployerCaseParticipant) || metaType.equals(kMetaTypeCaseParticipantSearch) || metaType.equals(kMetaTypeDisplayCaseParticipant) )  domainType="CONCERN_ROLE_NAME";
          else {
            // Remember which model class holds this field so its domain can be looked up later.
            className=currentEntityInfo.name;
            // For example, entity Income gives class Income, IncomeRelatedEntityAttributesDetails
            // or IncomeNonEvidenceDetails.
            if (relatedEntityAttribute) className+=kStruct_relatedEntityAttributeDetails;
            else if (notOnEntity)  className+=kStruct_nonEvidenceDetails;
            
            // The first mapping for a class name is kept.
            if (!classNameToEntityMap.containsKey(className))
              classNameToEntityMap.put(className, currentEntityInfo.name);
          }

          fieldInfo.domainType=domainType;
          fieldInfo.qualifiedName=qualifiedName;
          fieldInfo.columnName=columnName;
          fieldInfo.notOnEntity=notOnEntity;
          fieldInfo.related=relatedEntityAttribute;
          // The model pass matches CLASS.ATTRIBUTE NAME against this column-name key.
          currentEntityInfo.fieldMap.put(fieldInfo.columnName, fieldInfo);
        }
      }
    
      @Override
      public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals(kEvidenceXml_EvidenceEntityElement))  {
          // An entity with a repeated name replaces the earlier one.
          entityInfoMap.put(currentEntityInfo.name, currentEntityInfo);
          currentEntityInfo=null;
        }
        else if (currentEntityInfo == null) return;
        else if (localName.equals(kEvidenceXml_ClusterElement))
        viewCluster=false;
      }
    });
    xmlReader.parse(evidenceEntitiesXml);
  }
  
  public static void main(String[] args) {
    // The arguments are the evidence-entities XML, the comma-separated model files and the output
    // directory, in that order.
    if (args.length != 3) 
      throw new RuntimeException("Incorrect arguments specified.");
    try {
      MergeWidgetDomains widgetDomainInst= new MergeWidgetDomains();
      widgetDomainInst.modelFiles=args[1];
      widgetDomainInst.writeDomainsPropertiesFiles(args[0], args[2]);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
