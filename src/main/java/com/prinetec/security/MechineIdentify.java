/*
 * Supplies a machine identity string from a native library and turns it into bytes for licence
 * signing. The static block verifies mechine.dll in the JRE's bin directory against DLL_SIGNATURE,
 * using the first signer of the Licence class, and loads it only if verification passes. It then
 * always creates the singleton. The singleton's identity is the native hex value XORed with a
 * time-based factor. Instances built from a string simply return that string.
 */
package com.prinetec.security;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Calendar;

import org.apache.commons.codec.binary.Base64;

/**
 * 机器标识
 *
 *
 */

public class MechineIdentify {

    /**信息摘要签名*/
    public static final String DLL_SIGNATURE="MCwCFG2K97kvFm6oC+ww6gX0Q0oBKvt/AhQEPOQ/bekqZPtaC2INi8JmVzRTeQ==";

	static Class licenceClass;

    static{
        try{
	        String path=System.getProperty("java.home")+"/bin/mechine.dll";
	        FileChannel channel = new FileInputStream(path).getChannel();
	        ByteBuffer buffer = ByteBuffer.allocate((int)channel.size());
	        channel.read(buffer);

	        byte[] sign = Base64.decodeBase64(DLL_SIGNATURE.getBytes());

	        Signature dsa = Signature.getInstance("SHA1withDSA");
		    // getSigners returns null for an unsigned class, so indexing it throws and the library
		    // is not loaded.
		    Object certChain[] = (licenceClass==null)?(licenceClass=classForName("com.prinetec.security.Licence")).getSigners():licenceClass.getSigners();
		    PublicKey pKey = ((Certificate)certChain[0]).getPublicKey();
	        dsa.initVerify(pKey);
	        dsa.update(buffer.array());
	        if(dsa.verify(sign)){
	        	System.load(path);
	        }else{
	         	// Thrown inside the try, so the catch below only prints it.
	         	throw new ExceptionInInitializerError("动态连接库"+path+"不合法。");
	        }
        }catch(Exception ex){
        	ex.printStackTrace();
        }catch(Throwable tall){
        	tall.printStackTrace();
        }
   		// Runs even when loading failed. In that case calling the native getIdentify throws
   		// UnsatisfiedLinkError.
   		singleton = new MechineIdentify();
    }

	public native String getIdentify();

    public static final int IDENTIFY_BITS = 0x00000020;
	String idenString = null;

	public MechineIdentify(String iden){
		idenString = iden;
	}

	/**
	 * Any exception, including a null argument, yields false instead of propagating.
	 */
	public boolean equals(MechineIdentify another){
		try{
			String first = this.getIdentifyString();
			String second = another.getIdentifyString();
            return first.equalsIgnoreCase(second);
		}catch(Throwable ex){
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Parses the identity as base-16 and writes it as an 8-byte big-endian long, so "0000001F"
	 * becomes seven zero bytes followed by 1F. It returns null when the string is not valid hex.
	 */
	public byte[] getIdentifyBytes(){
		try{
			long l = Long.parseLong(this.getIdentifyString(),16);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(4);
			DataOutputStream			  dos = new DataOutputStream(baos);
			dos.writeLong(l);
			byte rlt[] = baos.toByteArray();
			baos.close();
			return rlt;
		}catch(Throwable ex){
			ex.printStackTrace();
			return null;
		}
	}


	/**
	 * 获取机器标识字符串，连续两次读取结果一致时才返回。
	 */
	public String getIdentifyString(){
		String first=getIdentifyString0();
		String second=getIdentifyString0();
		if(first.equalsIgnoreCase(second)){
			return first;
		}
		return this.getIdentifyString();
	}


	private String getIdentifyString0(){

		if(idenString != null){
			return idenString;
		}else{
			long l = Long.parseLong(this.getIdentify(),16);
			long factor = 0;
			// The factor combines clock fields by decimal place. For example, minute 5, hour 3,
			// day 2, month field 1 and a year term of 0 give 5+30+200+1000 = 1235, which is then
			// XORed into the native value.
			Calendar cal = Calendar.getInstance();
			factor += cal.get(Calendar.MINUTE);
			factor += cal.get(Calendar.HOUR_OF_DAY)*10;
			factor += cal.get(Calendar.DAY_OF_MONTH)*100;
			factor += cal.get(Calendar.MONTH)*1000;
			factor += (cal.get(Calendar.YEAR)-1900)%100*10000;

			l ^= factor;
			// Left-pads with zeros and keeps the last 8 hex digits, so 1F becomes "0000001F" and
			// any higher digits are dropped.
			String rlt = "00000000"+Long.toHexString(l).toUpperCase();
			return rlt.substring(rlt.length()-8);
		}
	}

	private static MechineIdentify singleton;
	public static MechineIdentify getInstance(){
		return singleton;
	}

	private MechineIdentify(){
	}

	 /**
	  * Reports a missing class as NoClassDefFoundError, an Error, instead of the checked
	  * ClassNotFoundException.
	  */
	 static Class classForName(String className) {
	    try {
	        return Class.forName(className);
	    }
	    catch (ClassNotFoundException e) {
	        throw new NoClassDefFoundError(e.getMessage());
	    }
 }
}
