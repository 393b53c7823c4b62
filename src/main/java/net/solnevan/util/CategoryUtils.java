/*
 * Normalises free-text job descriptors into fixed labels for employment type, highest
 * qualification and industry category. Each method upper-cases its input and walks an if-else
 * chain, returning the label of the first branch whose keyword test succeeds, so branch order
 * decides every overlap. Keyword tests are either substring checks with String.contains or
 * whole-word checks with String.matches and \b boundaries. The methods share no state and can be
 * called in any order. A null argument throws NullPointerException at the toUpperCase call.
 */
package net.solnevan.util;

public class CategoryUtils {
	
	/**
	 * Full-time terms are tested before part-time ones, so "Permanent part-time" yields Full-time
	 * because PERMANENT matches in the first branch.
	 */
	public static String getJobType(String jt){
		jt = jt.toUpperCase();
		if(jt.contains("FULL TIME") || jt.contains("FULL-TIME")  || jt.contains("FULLTIME") || jt.contains("PERMANENT")){
			jt = "Full-time";
		}else if(jt.contains("PART TIME") || jt.contains("PARTTIME") || jt.contains("PART-TIME")){
			jt = "Part-time";
		}else if(jt.contains("CONTRACT")){
			jt = "Contract";
		}else if(jt.contains("INTERNSHIP")){
			jt = "Internship";
		}else if(jt.contains("TEMPORARY")){
			jt = "Temporary";
		}else{
			// Every path assigns a non-null label, so unrecognised text gives the empty string
			// rather than null.
			jt = "";
		}
		return jt;
	}

	/**
	 * Branches run from the highest qualification down, so "Master's degree" contains both MASTER
	 * and DEGREE and yields Postgraduate, and "Bachelor or Master" also yields Postgraduate.
	 */
	public static String getJobQualification(String jq){
		jq = jq.toUpperCase();
		if(jq.contains("DOCTORATE")){
			jq = "Doctorate";
		}else if(jq.contains("MASTER")){
			jq = "Postgraduate";
		}else if(jq.contains("BACHELOR") || jq.contains("UNDERGRADUATE") || jq.contains("DEGREE")){
			jq = "Degree";
		}else if(jq.contains("CERTIFICATION") || jq.contains("DIPLOMA")){
			jq = "Certification";
		}else if(jq.contains("HIGH SCHOOL")){
			jq = "High School";
		}else {
			jq = "";
		}
		return jq;
	}
	
	/**
	 * Returns the label of the first branch whose keywords appear, or null when none do, unlike
	 * the empty string from the two methods above. Branch order therefore settles overlaps.
	 * "Customer support engineer" lands in Customer Service because that branch precedes
	 * Engineering, and any text with ACCOUNT, ACCOUNTS, ACCOUNTANT(S) or ACCOUNTING as a word lands
	 * in Accounting.
	 */
	public static String getJobCategory(String fmClient){
		// Stays null unless one of the branches below assigns it.
		String jCat= null;
		// After upper-casing, the contains checks only need upper-case keywords; the regex checks
		// also carry the i flag, so they would match either case anyway.
		fmClient = fmClient.toUpperCase();
		// matches must cover the whole string, so each keyword pattern is wrapped in .*? on both
		// sides; the s flag lets the dot cross line breaks so multi-line text still matches, and
		// \b keeps the keyword a whole word.
		if(fmClient.matches("(?uis).*?\\bACCOUNT(S|ANTS?|ING)?\\b.*?")){
			jCat = "Accounting";
		}else if(fmClient.contains("ADMINISTRATION") 
				|| fmClient.contains("ADMINISTRATIVE") 
				|| fmClient.matches("(?uis).*?\\bADMIN\\b.*?")
				|| fmClient.matches("(?uis).*?\\bADM.\\b.*?")
				|| fmClient.contains("CLERICAL")
				|| fmClient.contains("BUSINESS")
				|| fmClient.contains("CLERK")
				){
			jCat = "Administrative and Clerical";
		}else if(fmClient.contains("ADVERTISING_AND_PUBLIC_RELATIONS")
				|| fmClient.contains("ADVERTISEMENT")
				|| fmClient.contains("ADDVERTISEMENT")
				|| fmClient.contains("ADVERTISING")
				|| fmClient.matches("(?uis).*?\\bPRO\\b.*?")
				|| fmClient.matches("(?uis).*?\\bPR\\b.*?") // Public Relations
				|| fmClient.contains("PUBLIC RELATION")
				){
			jCat = "Advertising and Public Relations";
		}else if(fmClient.contains("ARTS_AND_ENTERTAINMENT_AND_PUBLISHING")
				|| fmClient.matches("(?uis).*?\\bART\\b.*?")
				|| fmClient.matches("(?uis).*?\\bARTS\\b.*?")
				|| fmClient.contains("ENTERTAINMENT")
				|| fmClient.contains("PUBLISHING")
				){
			jCat = "Arts and Entertainment and Publishing";
		}else if(fmClient.contains("BANKING_AND_FINANCIAL_SERVICES")
				|| fmClient.matches("(?uis).*?\\bBANK\\b.*?")
				|| fmClient.contains("BANKING")
				|| fmClient.contains("INVESTMENT")
				|| fmClient.matches("(?uis).*?\\bFINANCE\\b.*?")
				|| fmClient.contains("FINAN")
				|| fmClient.contains("REVENUE")
				|| fmClient.matches("(?ius).*?\\bTAX\\b.*?")
				|| fmClient.contains("PAYROLL")
				){
			jCat = "Banking and Financial Services";
		}else if(fmClient.contains("CONSTRUCTION_AND_FACILITIES")
				|| fmClient.contains("CONSTRUCTION")
				|| fmClient.contains("FACILITIES")
				){
			jCat = "Construction and Facilities";
		}else if(fmClient.contains("CREATIVE_AND_DESIGN")
				|| fmClient.contains("CREATIVE")
				|| fmClient.matches("(?uis).*?\\bUX\\b.*?")
				|| fmClient.matches("(?uis).*?\\bDESIGN\\b.*?")
				){
			jCat = "Creative and Design";
		}else if(fmClient.contains("CUSTOMER_SERVICE_AND_CALL_CENTRE")
				|| fmClient.contains("CUSTOMER")
				|| fmClient.contains("CALL CENTRE")
				|| fmClient.contains("SUPPORT")
				){
			jCat = "Customer Service and Call Centre";
		}else if(fmClient.contains("EDUCATION_AND_TRAINING")
				|| fmClient.matches("(?uis).*?\\bEDU.\\b.*?")
				|| fmClient.matches("(?uis).*?\\bEDU\\b.*?")
				|| fmClient.contains("EDUCATION")
				|| fmClient.contains("LITERATURE")
				|| fmClient.matches("(?uis).*?\\bTRAINING\\b.*?")
				|| fmClient.contains("COACHING")
				|| fmClient.matches("(?uis).*?\\bTEACHER\\b.*?")
				){
			jCat = "Education and Training";
		}else if(fmClient.contains("ENERGY") || fmClient.contains("ENERGY") || fmClient.contains("POWER")){
			// "Power plant engineer" lands in Energy because POWER is tested before the
			// Engineering branch.
			jCat = "Energy";
		}else if(fmClient.contains("ENGINEERING_AND_ARCHITECTURE")
				|| fmClient.matches("(?uis).*?\\bENGG.\\b.*?")
				|| fmClient.matches("(?uis).*?\\bENGG\\b.*?")
				|| fmClient.contains("ENGINEER")
				|| fmClient.contains("ARCHITECT")
				|| fmClient.contains("TECHNICAL")
				|| fmClient.contains("INFRASTRUCTURE")
				){
			jCat = "Engineering and Architecture";
		}else if(fmClient.contains("GOVERNMENT_AND_MILITARY")
				|| fmClient.matches("(?uis).*?\\bGOVT\\b.*?")
				|| fmClient.matches("(?uis).*?\\bGOVT.\\b.*?")
				|| fmClient.contains("GOVERNMENT")
				|| fmClient.matches("(?uis).*?\\bARMY\\b.*?")
				|| fmClient.contains("MILITARY")
				|| fmClient.matches("(?uis).*?\\bFORCE\\b.*?")
				){
			jCat = "Government and Military";
		}else if(fmClient.contains("HEALTHCARE")
				|| fmClient.contains("HEALTHCARE")
				|| fmClient.contains("HEALTH")
				|| fmClient.contains("DENTAL")
				|| fmClient.matches("(?uis).*?\\bDENTIST\\b.*?")
				|| fmClient.contains("WARD PERSON")
				|| fmClient.contains("WARD BOY")
				|| fmClient.matches("(?uis).*?\\bHOSPITAL\\b.*?")
				|| fmClient.contains("MEDICAL")
				|| fmClient.contains("DOCTOR")
				|| fmClient.contains("NURSE")
				|| fmClient.contains("SURGERY")
				|| fmClient.contains("MEDICARE")
				|| fmClient.contains("FITNESS")
				|| fmClient.matches("(?uis).*?\\bGYM\\b.*?")
				){
			jCat = "Healthcare";
		}else if(fmClient.contains("HOSPITALITY_AND_TRAVEL")
				|| fmClient.matches("(?uis).*?\\bHOSPITALITY\\b.*?")
				|| fmClient.matches("(?uis).*?\\bHOTEL\\b.*?")
				|| fmClient.contains("CONCIERGE")
				|| fmClient.contains("TRAVEL")
				|| fmClient.contains("HOUSEKEEPING")
				|| fmClient.contains("HOUSEKEEPER")
				|| fmClient.matches("(?uis).*?\\bTOURISM\\b.*?")
				|| fmClient.matches("(?uis).*?\\bTOUR\\b.*?")
				){
			jCat = "Hospitality and Travel";
		}else if(fmClient.contains("HUMAN_RESOURCES")
				|| fmClient.contains("HUMAN RESOURCES")
				|| fmClient.matches("(?uis).*?\\bHR\\b.*?")
				|| fmClient.contains("HUMANRESOURCES")
				|| fmClient.contains("RECRUITMENT")
				){
			jCat = "Human Resources";
		}else if(fmClient.contains("INFORMATION_TECHNOLOGY")
				|| fmClient.matches("(?uis).*?\\bIT\\b.*?")
				|| fmClient.matches("(?uis).*?\\bI\\.T\\b.*?")
				|| fmClient.contains("INFORMATION TECHNOLOGY")
				|| fmClient.contains("SOFTWARE")
				|| fmClient.contains("HARDWARE")
				|| fmClient.contains("NETWORKING")
				|| fmClient.contains("DATABASE")
				|| fmClient.contains("JAVA")
				|| fmClient.contains(".NET")
				|| fmClient.matches("(?uis).*?\\bWEB\\b.*?")
				|| fmClient.contains("UNIX")
				|| fmClient.contains("LINUX")
				|| fmClient.matches("(?uis).*?\\bWINDOWS\\b.*?")
				|| fmClient.contains("SQL")
				|| fmClient.matches("(?uis).*?\\bUI\\b.*?")
				|| fmClient.contains("FRONT END")
				|| fmClient.contains("BACK END")
				|| fmClient.contains("C#")
				|| fmClient.contains("C++")
				|| fmClient.matches("(?uis).*?\\bSAP\\b.*?")
				){
			jCat = "Information Technology";
		}else if(fmClient.contains("INSURANCE")
				|| fmClient.contains("INSURANCE")
				){
			jCat = "Insurance";
		}else if(fmClient.contains("INTERNET_AND_NEW_MEDIA")
				|| fmClient.contains("INTERNET")
				|| fmClient.matches("(?uis).*?\\bMEDIA\\b.*?")
				|| fmClient.contains("NEW MEDIA")
				){
			jCat = "Internet and New Media";
		}else if(fmClient.contains("LAW_ENFORCEMENT_AND_SECURITY")
				|| fmClient.contains("LAW ENFORCEMENT")
				|| fmClient.contains("SECURITY")
				){
			jCat = "Law Enforcement and Security";
		}else if(fmClient.contains("LEGAL")
				|| fmClient.contains("LEGAL")
				|| fmClient.matches("(?uis).*?\\bLAW\\b.*?")
				){
			jCat = "Legal";
		}else if(fmClient.contains("MANAGEMENT_CONSULTING")
				|| fmClient.contains("CONSULT")
				){
			jCat = "Management Consulting";
		}else if(fmClient.contains("MANUFACTURING_AND_OPERATIONS")
				|| fmClient.contains("MANUFACT")
				|| fmClient.contains("OPERATIONS")
				){
			jCat = "Manufacturing and Operations";
		}else if(fmClient.contains("MARKETING")
				|| fmClient.contains("MARKET")
				){
			// MARKET as a substring also matches SUPERMARKET, so "Supermarket buyer" lands here
			// rather than in the Merchandiser branch.
			jCat = "Marketing";
		}else if(fmClient.contains("NON-PROFIT_AND_VOLUNTEER")
				|| fmClient.contains("NON PROFIT")
				|| fmClient.contains("NON-PROFIT")
				|| fmClient.contains("VOLUNTEER")
				|| fmClient.contains("SOCIAL")
				|| fmClient.contains("DISABILITY")
				){
			jCat = "Non-Profit and Volunteer";
		}else if(fmClient.contains("PHARMACEUTICAL_AND_BIOTECH")
				|| fmClient.contains("PHARMA")
				|| fmClient.contains("MEDICINE")
				|| fmClient.contains("BIOTECHNOLOGY")
				|| fmClient.contains("BIOTECH")
				){
			jCat = "Pharmaceutical and Biotech";
		}else if(fmClient.contains("REAL_ESTATE")
				|| fmClient.contains("REAL STATE")
				|| fmClient.contains("REAL ESTATE")
				|| fmClient.contains("REAL-STATE")
				|| fmClient.contains("PROPERTY")
				){
			jCat = "Real Estate";
		}else if(fmClient.contains("RESTAURANT_AND_FOOD_SERVICE")
				|| fmClient.contains("RESTAURENT")
				|| fmClient.contains("RESTAURANT")
				|| fmClient.contains("FOOD")
				|| fmClient.contains("CHEF")
				|| fmClient.contains("WAITER")
				|| fmClient.contains("WAITRESS")
				|| fmClient.contains("KITCHEN")
				){
			jCat = "Restaurant and Food Service";
		}else if(fmClient.contains("RETAIL")
				|| fmClient.matches("(?uis).*?\\bSTORE\\b.*?")
				){
			// STORE is word-bounded, so STOREROOM does not count as retail.
			jCat = "Retail";
		}else if(fmClient.matches("(?uis).*?\\bSALE\\b.*?")
				|| fmClient.matches("(?uis).*?\\bSALES\\b.*?")
				){
			jCat = "Sales";
		}else if(fmClient.contains("SCIENCE_AND_AGRICULTURE")
				|| fmClient.contains("SCIENCE")
				|| fmClient.contains("AGRICULTURE")
				){
			jCat = "Science and Agriculture";
		}else if(fmClient.contains("SECURITY_AND_PROTECTIVE")
				|| fmClient.contains("SECURITY")
				|| fmClient.matches("(?uis).*?\\bPROTECTION\\b.*?")
				){
			jCat = "Security and Protective";
		}else if(fmClient.contains("TELECOMMUNICATIONS")
				|| fmClient.contains("TELECOM")
				|| fmClient.matches("(?uis).*?\\bCOMMUNICATION\\b.*?")
				){
			jCat = "Telecommunications";
		}else if(fmClient.contains("TRANSPORTATION_AND_LOGISTICS")
				|| fmClient.contains("TRANSPORT")
				|| fmClient.contains("SUPPLY")
				|| fmClient.contains("LOGISTIC")
				|| fmClient.contains("DRIVER")
				){
			jCat = "Transportation and Logistics";
		}else if(fmClient.contains("MERCHANDISE")
				|| fmClient.contains("MERCHANDISER")
				|| fmClient.contains("BUYER")
				|| fmClient.contains("BUYING")
				|| fmClient.matches("(?uis).*?\\bBUY\\b.*?")
				|| fmClient.contains("DISTRIBUTOR")
				|| fmClient.contains("DISTRIBUTE")
				|| fmClient.contains("HOME BASED BUSINESS")
				|| fmClient.contains("FAMILY FRIENDLY BUSINESS")
				){
			// Last branch; text that fails every test leaves jCat null.
			jCat = "Merchandiser";
		}
		return jCat;
	}


	/**
	 * Exercises the no-match path: "ASDFE" contains no keyword, so this prints null.
	 */
	public static void main(String[] args) {
		String fmClient = "asdfe";
		System.out.println(CategoryUtils.getJobCategory(fmClient));
	}
}
