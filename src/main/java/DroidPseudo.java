import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DroidPseudo {
	
	/**
	 * Reads each strings.xml file given as input and writes the pseudolocalized file
	 * to the same filename in the matching "values-kl" directory.
	 * @param args
	 * @throws TransformerException 
	 */
	public static void main(String[] args) throws TransformerException {
		
		//Set up the command line options
		Options options = new Options();
		options.addOption("h", false, 
				"Print the usage message");
		options.addOption("i", true, 
				"The input file to be parsed - it is usually a 'values/strings.xml' file. Can be a comma separated list of files. " +
				"Note, this utility always outputs files to the \"values-kl\" directory.");
		options.addOption("u", true,
				"The unique prefix used to identify this software component");
		CommandLineParser parser =  new BasicParser();
		
		try
		{
			CommandLine cmd = parser.parse(options, args);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			//Don't resolve external entities or external DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder;
			builder = factory.newDocumentBuilder();
			
			// The builder is created before -h is checked, so a parser configuration failure is
			// reported even when only the usage message was requested.
			if(cmd.hasOption("h")){
				printUsage(options);
				System.exit(0);
			}
			
			String inputFile = cmd.getOptionValue("i");
			if(inputFile == null){
				System.out.println("Error!! You must supply an input file name.");
				printUsage(options);
				System.exit(1);
			}
			// The value is split on commas only, so each path must not contain a comma.
			String inputFiles[] = inputFile.split("\\,");
			
			//Add unique prefix
			String uniquePrefix = cmd.getOptionValue("u");
			
			cmd.getOptionValue("o");
			
			for(int counter=0; counter<inputFiles.length; counter++){
				File input = new File(inputFiles[counter]);	
				System.out.println("Input: " + input.getAbsolutePath());
				// The file is parsed and pseudolocalized before its directory is checked, so a
				// file outside "values" still fails to parse first if it is malformed.
				Document doc = parseStringsFile(builder.parse(inputFiles[counter]), uniquePrefix);
				
				Transformer trans = TransformerFactory.newInstance().newTransformer();
				DOMSource source = new DOMSource(doc);
				//output directory should always be named values-kl
				
				if(!(input.getAbsolutePath().contains(File.separator + "values" + File.separator))){
					System.out.println("ERROR!!All files for translation must be in a \"values\" directory.\n" + input.getAbsolutePath() + ".\t\nExiting.");
					System.exit(1);
				}
				// Only the last "values" directory in the absolute path is replaced. For example,
				// "res/values/strings.xml" becomes "res/values-kl/strings.xml".
				String absolutePath = input.getAbsolutePath();
				String valuesDir = File.separator + "values" + File.separator;
				int valuesIndex = absolutePath.lastIndexOf(valuesDir);
				File outputFile = new File(absolutePath.substring(0, valuesIndex) + File.separator + "values-kl"
						+ File.separator + absolutePath.substring(valuesIndex + valuesDir.length()));
				if(!(outputFile.getParentFile().exists())){
					// mkdir creates only the last directory, so the parent of "values-kl" must
					// already exist.
					if(outputFile.getParentFile().mkdir()){
						System.out.println("Created output directory: " + outputFile.getParentFile().getAbsolutePath());
					}
					else{
						System.out.println("ERROR!! Could not create output directory: " + outputFile.getParent() + ".\nExiting.");
						System.exit(1);
					}
				}
				
				System.out.println("Output: " + outputFile.getAbsolutePath());
				StreamResult result = new StreamResult(outputFile);
				trans.transform(source, result);
			}
		}
		catch(MissingArgumentException m)
		{
			// MissingArgumentException is a subclass of ParseException, so it must be caught
			// first. The reverse order does not compile.
			String arg = m.getOption().getOpt();
			System.out.println("Error! The argument \"" + arg + "\" requires a value.");
			printUsage(options);
		}
		catch (SAXException e) {
			// The SAX handler prints a trace and exits with status 1. The ParseException handler
			// only prints a trace and returns normally, so the process exits with status 0.
			e.printStackTrace();
			System.exit(1);
		} 
		catch (ParserConfigurationException e) {
			System.out.println("foo");
			e.printStackTrace();
		} 
		catch(IOException i){
			System.out.println("Error! Can't find input file: " + i.getMessage());
			printUsage(options);
			System.exit(1);
		}
		catch(ParseException e)
		{
			e.printStackTrace();
		}
	}

	public static void printUsage(Options options){
		HelpFormatter usageFormatter = new HelpFormatter();
		usageFormatter.printHelp("java -jar path/to/DroidPseudo.jar [options]", options);
		
	}
	
	/**
	 * Pseudolocalizes the string nodes of a strings.xml document in place and
	 * removes the untranslatable ones.
	 * @param doc
	 * @param uniquePrefix
	 * @return
	 */
	public static Document parseStringsFile(Document doc, String uniquePrefix) {
    	if(!"resources".equals(doc.getDocumentElement().getTagName())){
    		System.err.println("Error! This is not an Android resource file. Root node must be 'resources'");
    		System.exit(1);
    	}
		//Use an XPath to grab all of the nodes
		NodeList nodesToChange;
		
		XPath xpath = XPathFactory.newInstance().newXPath();
		try {
				nodesToChange = (NodeList)xpath.compile("//string").evaluate(doc,XPathConstants.NODESET);
			if(nodesToChange != null && nodesToChange.getLength() > 0){
				// The index i counts every matched string element, including those removed as
				// untranslatable, and it is used as the number after the prefix.
				for (int i=0; i<nodesToChange.getLength(); i++){
					//Remove all 'translatable=false' strings. Don't pseudolocalize them.
					if(nodesToChange.item(i).getAttributes().getNamedItem("translatable")!= null &&
							nodesToChange.item(i).getAttributes().getNamedItem("translatable").getNodeValue().equals("false")){
						nodesToChange.item(i).getParentNode().removeChild(nodesToChange.item(i));
					}
					else{
						//Add unique prefix
						if(uniquePrefix == null){
							// setTextContent replaces all children with one text node, so any
							// markup nested in a string element is flattened into plain text.
							nodesToChange.item(i).setTextContent(pseudoString(nodesToChange.item(i).getTextContent()));
						}
						else{
							// The prefix and index go outside the brackets. For example, prefix
							// "ab" at index 3 gives "ab3[...]".
							nodesToChange.item(i).setTextContent(uniquePrefix + i + pseudoString(nodesToChange.item(i).getTextContent()));
						}
					}
				}
			}
		} 
		catch (XPathExpressionException e) {
			System.out.println(e.getMessage());
		} 
		return doc;
	}
	
	/**
	 * Takes as input an English string and returns a pseudolocalized String.
	 * 
	 * HTML tags html, b and i are stripped, some letters are replaced with accented
	 * capitals (except inside format sequences), and the result is padded with
	 * foreign filler characters and wrapped in square brackets.
	 * 
	 * @param str
	 * @return
	 */
	public static String pseudoString(String str){
		String strValue = "";
		Hashtable <String,String> replacements = new Hashtable <String,String>();
		Boolean inFormatSequence = false;
		
		/**replace a with A */
		replacements.put("a", "\u00C0");
		/**replace e with E*/
		replacements.put("e", "\u00C9");
		/**replace i with I */
		replacements.put("i", "\u00CE");
		/**replace o with O */
		replacements.put("o", "\u00D4");
		/**replace u with U */
		replacements.put("u", "\u00D9");
		/**replace c with C */
		replacements.put("c", "\u00C7");
		/**replace y with Y */
		replacements.put("y", "\u00DD");
		/**replace z with Z */
		replacements.put("z", "\u017D");
		/**replace l with L */
		replacements.put("l", "\u0141");
		/**
		 * Filler characters appended to the pseudolocalized string to expand it.
		 */
		String newChars = "\u0e15\u0e31\u0e49\u0e0f\u0e34\u0e1e\u0e37\u0e49\u0e19\u0e10\u98df\u3079\u044a \u0448\u044c\u0436\u0449\u0451\u00f4\u0148\u0155\u00ed\u017e\u00ed\u0161"		+
				"\u05ea\u05e0\u05e6\u05d7 \u0e44\u0e21\u0e48\u0e16\u0e36\u0926\u0942\u0930\u0940\u98df\u3079\u044a\u0448\u044c\u0436\u0449\u0451\u00f4\u0148\u0155\u00ed";

		/**replace each character with its special version */
	    
	    String strResultText ="[";
	    
	    //filter HTML tags out
	    strValue = str.replaceAll("\\<html\\>","");
	    // Only these exact lowercase tags without attributes are removed.
	    strValue = strValue.replaceAll("\\</html\\>","");
	    strValue = strValue.replaceAll("\\<b\\>", "");
	    strValue = strValue.replaceAll("\\</b\\>","");
	    strValue = strValue.replaceAll("\\<i\\>","");
	    strValue = strValue.replaceAll("\\</i\\>","");
	    
	    // length is measured after the tags are stripped. Each replacement is one character, so the
	    // bracketed text has length characters before the filler.
	    int length = strValue.length();
	    //store array to help keep track of characters
	    char[] strArray = strValue.toCharArray();
	    for( int i = 0; i < strArray.length; i ++)
	    {
	    	// Only the lowercase letters in the map are replaced, and uppercase letters pass
	    	// through unchanged.
	    	String replacement = replacements.get(String.valueOf(strArray[i]));
	    	//No replacement, or inside a format sequence: print the character as is.
	    	if(replacement==null || inFormatSequence){
	    		//a % starts a format sequence, a ) ends it
	    		if(strArray[i] == '%'){
	    			// Only a later ')' or '}}' clears this flag, so every letter after a '%' with
	    			// no ')' stays unaccented.
	    			inFormatSequence = true;
	    		}
	    		else if(strArray[i] == ')'){
	    			inFormatSequence = false;
	    		}
	    		//{{ starts a placeholder, }} ends it
	    		else if(strArray[i] == '{' && i!=strArray.length-1){
	    			// The check against the last index keeps strArray[i+1] in bounds. A '{' or '}'
	    			// in the last position is copied without changing the flag.
	    			if(strArray[i+1] == '{'){
	    				inFormatSequence = true;
	    			}
	    		}
	    		else if(strArray[i] == '}' && i!=strArray.length-1){
	    			if(strArray[i+1] == '}'){
	    				inFormatSequence = false;
	    			}
	    		}
	    		strResultText+=(String.valueOf(strArray[i]));
	    	}
	    	else 
	    	{
	    		strResultText+=(replacement);
	    	}
	    }

	    //Strings shorter than 15 characters get as many filler characters as their length
	     if(length < 15){
	     	// For example, length = 10 appends 10 filler characters. Since length < 15, the substring never
	     	// exceeds the filler length.
	     	strValue = strResultText + newChars.substring(0,length);
	     	strValue += "]";
	     }
	     //Strings shorter than 40 characters get 40% of their length in filler characters
	     else if (length < 40) {
	    	 // For example, length = 39 gives round(15.6) = 16 filler characters.
	    	 int fillerLength = (int) Math.round(length * .4);
	    	 strValue = strResultText + newChars.substring(0,fillerLength);
	    	 strValue += "]";
	     }
	     //Strings up to twice the filler length get 30% of their length in filler characters
	     else if(newChars.length() * 2 >= length){
		     strValue = strResultText + newChars.substring(0,(int) Math.round(length * .3));
		     strValue += "]";
	     }

	     //Longer strings get half their length in filler characters, repeating the filler as needed
	     else {
	    	 // For example, length = 200 gives howMuch = 100: one full copy of the filler, then 48 more
	    	 // characters.
	    	 long howMuch = Math.round(length * .5);
	    	 long fullCopies = howMuch/newChars.length();
	    	 long remainingChars = howMuch % newChars.length();
	    	 for(int i = 0; i < fullCopies; i++){
		    	strResultText = strResultText.concat(newChars);
		     }
	    	 strValue = strResultText + newChars.substring(0,(int)remainingChars);
	    	 strValue += "]";
	     }
	     
	     return strValue;
		
	}
}
