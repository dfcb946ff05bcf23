/*
 * Holds licence details as a bean, stores and loads it as XML through Commons Betwixt, and checks
 * it against the running machine and a DSA signature. check first compares the current machine
 * identity with the stored identity string and returns false on mismatch. If they match, it
 * verifies the Base64-decoded signature with the certificate's public key. The signed bytes come
 * from makeEffectiveContent and cover only the machine identity and maxClientNum. The contact and
 * company fields travel in the XML but are not signed.
 */
package com.prinetec.security;

import java.beans.IntrospectionException;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;

import org.apache.commons.betwixt.io.BeanReader;
import org.apache.commons.betwixt.io.BeanWriter;
import org.apache.commons.betwixt.strategy.DecapitalizeNameMapper;
import org.apache.commons.codec.binary.Base64;
import org.xml.sax.SAXException;

public class Licence {

    /**
     * registerId and email start as null until set or loaded, while the other text fields start
     * empty.
     */
    private	String	registerId;
	private	String	email;
	private	String	contactMan	=	"";
	private	String	fax			=	"";
	private	String	companyName	=	"";
	private	String	telephone	=	"";
	private	String	companyAddress	=	"";
	private	String	mechineIdentify = "";
	private	String	signature	=	"";
	/**
	 * Part of the signed content, so changing it after signing makes check return false.
	 */
	private int   maxClientNum = 1;


	public Licence(){
	}

	/**
	 * SHA1withDSA must match the algorithm used when the licence was signed.
	 * NoSuchAlgorithmException, InvalidKeyException and SignatureException propagate to the caller
	 * rather than being turned into false.
	 */
	public boolean check(java.security.cert.Certificate cert) throws SignatureException,NoSuchAlgorithmException,InvalidKeyException{
		MechineIdentify current = MechineIdentify.getInstance();
		MechineIdentify licenceIdentify = new MechineIdentify(this.getMechineIdentify());
		// Uses MechineIdentify's overload taking a MechineIdentify, which compares the identity
		// strings case-insensitively.
		if(!current.equals(licenceIdentify)){
			return false;
		}

		PublicKey pKey = cert.getPublicKey();
		// These bytes must be built exactly as they were at signing time. Any change to their
		// layout breaks every existing signature.
		byte []bytes = this.makeEffectiveContent();
		byte []sig = Base64.decodeBase64(this.getSignature().getBytes());

		Signature  dsa = Signature.getInstance("SHA1withDSA");
        dsa.initVerify(pKey);
        dsa.update(bytes);
		return dsa.verify(sig);
	}

	/**
	 * Concatenates the 8-byte identity with the 4-byte big-endian maxClientNum. For example,
	 * identity "0000001F" with maxClientNum 5 gives 00 00 00 00 00 00 00 1F 00 00 00 05, which is
	 * 12 bytes. If the identity is not valid hex, getIdentifyBytes returns null and this method
	 * throws NullPointerException.
	 */
	public byte[] makeEffectiveContent(){
		MechineIdentify licenceIdentify = new MechineIdentify(this.getMechineIdentify());
		byte	iden[] = licenceIdentify.getIdentifyBytes();
		byte	maxclients[] = getIntegerBytes(this.getMaxClientNum());
		byte	result[] = new byte[iden.length+maxclients.length];
		System.arraycopy(iden,0,result,0,iden.length);
		System.arraycopy(maxclients,0,result,iden.length,maxclients.length);
		return result;
	}

	/**
	 * The introspector settings and the root name "licence" mirror those in store, so a stored
	 * file reads back into the same fields. The stream is closed only when parsing succeeds.
	 */
	public static Licence load(InputStream in) throws SAXException,IOException,IntrospectionException{
		BeanReader reader = new BeanReader();
		reader.setMatchIDs(false);
		reader.getXMLIntrospector().setAttributesForPrimitives(false);
		reader.getXMLIntrospector().setWrapCollectionsInElement(false);
		reader.getXMLIntrospector().setElementNameMapper(new DecapitalizeNameMapper());
		reader.registerBeanClass("licence",Licence.class);
		Licence lic = (Licence)reader.parse(in);
		in.close();
		return lic;
	}

	public void store(Writer out)throws IOException,SAXException,IntrospectionException{
		// The declaration names GB2312 regardless of the charset the caller's Writer actually
		// uses.
		out.write("<?xml version='1.0' encoding='GB2312'?>");
		BeanWriter bw = new BeanWriter(out);
		bw.getXMLIntrospector().setAttributesForPrimitives(false);
		bw.getXMLIntrospector().setWrapCollectionsInElement(false);
		bw.enablePrettyPrint();
		bw.setWriteIDs(false);
		bw.getXMLIntrospector().setElementNameMapper(new DecapitalizeNameMapper());
		bw.write(this);
		bw.close();
	}

	/**
	 * writeInt produces 4 big-endian bytes, so 1 becomes 00 00 00 01. An IOException is not
	 * expected from the in-memory stream, but it would yield null.
	 */
	protected byte[] getIntegerBytes(int value){
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream(4);
			DataOutputStream			  dos = new DataOutputStream(baos);
			dos.writeInt(value);
			byte rlt[] = baos.toByteArray();
			baos.close();
			return rlt;
		}catch(java.io.IOException ex){
			return null;
		}
	}

	/**
	 * Keeps the signature as Base64 text so it can live in the XML; signatureBytes performs the
	 * reverse conversion.
	 */
	public void setSignature(byte[] bytes){
		this.setSignature(new String(Base64.encodeBase64(bytes)));
	}

	public byte[] signatureBytes(){
		return Base64.decodeBase64(this.getSignature().getBytes());
	}

	public String getSignature()
	{
		return this.signature;
	}

	public void setSignature(String signature)
	{
		this.signature = signature;
	}

	public String getMechineIdentify()
	{
		return this.mechineIdentify;
	}

	public void setMechineIdentify(String identify)
	{
		this.mechineIdentify = identify;
	}

	public String getRegisterId()
	{
		return this.registerId;
	}

	public void setRegisterId(String registerid)
	{
		this.registerId = registerid;
	}

	public String getEmail()
	{
		return this.email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getContactMan()
	{
		return this.contactMan;
	}

	public void setContactMan(String contact)
	{
		this.contactMan = contact;
	}

	public String getFax()
	{
		return this.fax;
	}

	public void setFax(String fax)
	{
		this.fax = fax;
	}

	public String getCompanyName()
	{
		return this.companyName;
	}

	public void setCompanyName(String companyname)
	{
		this.companyName = companyname;
	}

	public String getTelephone()
	{
		return this.telephone;
	}

	public void setTelephone(String telephone)
	{
		this.telephone = telephone;
	}

	public String getCompanyAddress()
	{
		return this.companyAddress;
	}

	public void setCompanyAddress(String companyaddress)
	{
		this.companyAddress = companyaddress;
	}

	public int getMaxClientNum()
	{
		return this.maxClientNum;
	}

	public void setMaxClientNum(int maxclientnum)
	{
		this.maxClientNum = maxclientnum;
	}

	/**
	 * 测试程序
	 */
	public static void main(String[] args) throws Exception{
			// Writes a sample licence with no signature to a fixed path, reads it back and prints
			// it.
			try{
				Licence lic = new Licence();
				lic.setCompanyName("示例企业");
				lic.setCompanyAddress("示例市示例区示例路1号");
				lic.setTelephone("000-12345678");
				lic.setEmail("support@vendor.example");
				lic.setFax("000-12345678-100");
				lic.setContactMan("张三");
				// Stores the current machine's identity string, so the file reflects the moment of
				// the call.
				lic.setMechineIdentify(MechineIdentify.getInstance().getIdentifyString());
				lic.store(new FileWriter("c:\\aa.xml"));
				lic = Licence.load(new FileInputStream("c:\\aa.xml"));

				System.out.println(lic);
			}catch(Throwable ex){
				ex.printStackTrace();
			}
	}

	private void dumpBytes(byte[] bytes){
		System.out.println("length "+bytes.length);
		int	i=0;
		for(i=0;i<bytes.length;i++){
			// toHexString sign-extends negative bytes, so 0x80 prints as ffffff80.
			System.out.print(" "+Integer.toHexString(bytes[i]));
		}
	}

}
