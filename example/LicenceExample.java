/*
 * Optionally writes a licence file from command-line fields, then reads that file back together
 * with a vendor certificate, prints the licence fields and prints the result of checking the
 * licence against the certificate.
 */
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.security.cert.Certificate;

import com.prinetec.security.Licence;
import com.prinetec.security.LicenceHelper;

/**
 * 示例：写入（可选）并读取许可证文件，再用厂商证书校验。
 * java -cp "target/classes:target/dependency/*" example/LicenceExample.java licence.xml vendor.cer [companyName mechineIdentify maxClientNum]
 */
public class LicenceExample {

	public static void main(String[] args) throws Exception{
		// A new licence is written over args[0] only when at least five arguments are given; with
		// just two, the existing file is only read and checked.
		if(args.length >= 5){
			Licence lic = new Licence();
			lic.setCompanyName(args[2]);
			lic.setMechineIdentify(args[3]);
			lic.setMaxClientNum(Integer.parseInt(args[4]));
			// The writer encodes the file in GB2312, the same charset the tests use when reading a
			// stored licence back.
			lic.store(new OutputStreamWriter(new FileOutputStream(args[0]),"GB2312"));
		}
		Licence lic = Licence.load(LicenceHelper.getResource(args[0]));
		Certificate cert = LicenceHelper.loadCertificate(LicenceHelper.getResource(args[1]));
		System.out.println("companyName: "+lic.getCompanyName());
		System.out.println("mechineIdentify: "+lic.getMechineIdentify());
		System.out.println("maxClientNum: "+lic.getMaxClientNum());
		System.out.println("check: "+lic.check(cert));
	}
}
