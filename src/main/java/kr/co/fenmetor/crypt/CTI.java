/*
 * Maps an engine type and an algorithm name to an implementation class through the string table in
 * CryptoProperties. A request first turns an alias into a standard name and then finds the base
 * class registered under Type.<type>. It then loads the class named by <type>.<name> and accepts
 * it only if ClassSupport shows that it extends or implements that base. getImplementation then
 * instantiates the class through its zero-argument constructor, and failures along the way surface
 * as NoSuchAlgorithmException.
 */
package kr.co.fenmetor.crypt;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 이 클래스는 CryptoProperties에 설정된 엔진 종류와 알고리즘 이름으로 구현 클래스를 찾는 방법을 제공합니다.
 */
public class CTI {

    /**
     * CryptoProperties를 조사하여 주어진 종류에 설정된 알고리즘 목록을 돌려줍니다.
     * @param type	암호 종류
     */
    public static String[] getAlgorithms(String type) {
        // Keys are matched on the prefix of the type plus a dot, and the text after the first dot
        // is kept. For type Mode the table yields CBC, CFB and OFB in the table's hash order.
        Enumeration keys=CryptoProperties.propertyNames();
        Vector vector=new Vector();

        while(keys.hasMoreElements()) {
            String key=(String)keys.nextElement();
            if(key.startsWith(type+".")) {
                int dotidx     = key.indexOf('.');
                vector.addElement(key.substring(dotidx+1));
            }
        }
        int size=vector.size();
        String algs[]=new String[size];
        for(int i=0; i < size; i++) {
            algs[i]=(String)vector.elementAt(i);
        }
        return algs;
    }

    /**
     * 주어진 별칭의 표준 이름을 찾습니다
     *
     * @param alias	별칭
     * @param type	엔진 종류
     *
     * @return 표준 이름. 설정된 별칭이 없으면 주어진 이름을 그대로 돌려줍니다.
     */
    public static String getStandardName(String alias, String type) {
        String name = null;
        // The table loaded by CryptoProperties holds no Alg.Alias keys, so with it the alias comes
        // back unchanged.
        String full_key="Alg.Alias."+type+"."+alias;
        name = CryptoProperties.getProperty(full_key);
        if (name==null)
            name=alias;
        return name;
    }

    /**
     * 요구된 알고리즘에 대응 설정된 클래스의 인스턴스를 만듭니다
     *
     * @param type	엔진 종류
     */
    public static Object getImplementation(String algorithm,String type)
            throws NoSuchAlgorithmException {
        Class cl=getImplementationClass(algorithm, type);
        String err;

        try {
            // Class.newInstance needs an accessible zero-argument constructor, and its two failure
            // kinds are folded into one exception naming the class.
            return cl.newInstance();
        } catch (InstantiationException ie) {
            err=" cannot be instantiated.\n"+ie;
        } catch (IllegalAccessException iae) {
            err=" cannot be accessed.\n"+iae;
        }

        throw new NoSuchAlgorithmException("class not configured for " +
                type+"  in CryptoProperties :" + cl.getName() + err);
    }

    /**
     * 요구된 알고리즘에 대응 설정된 클래스의 인스턴스를 만듭니다
     *
     * provider는 무시되며 위 메소드와 같습니다.
     * @param type	엔진 종류
     */
    public static Object getImplementation(String algorithm,String type,
                                           String provider)
            throws NoSuchAlgorithmException {
        return getImplementation(algorithm, type);
    }

    /**
     * 요구된 알고리즘에 대응 설정된 클래스를 돌려줍니다.
     *
     * @param type	엔진 종류
     */
    public static Class getImplementationClass(String algorithm, String type)
            throws NoSuchAlgorithmException {

        // For example, 3DES with type Cipher keeps the name 3DES and finds the base class
        // kr.co.fenmetor.crypt.Cipher. It then loads DES_EDE3 through Cipher.3DES and returns it
        // if that class descends from Cipher.
        String std_name = getStandardName(algorithm, type);
        Class target = getClassForType(type);
        if (target == null) {
            throw new NoSuchAlgorithmException("Type "+type+
                    " is not configures in CryptoProperties.class file");
        }
        Class cl = getClassCandidate(std_name, type);
        if(ClassSupport.checkAssignFromSuper(target, cl)) {
            return cl;
        }

        throw new NoSuchAlgorithmException(type+" Class configured for "+type+
                " is not subclass of " + target.getName());
    }

    private static Class getClassCandidate(String std_name, String type) throws NoSuchAlgorithmException{
        String cands_name = type + "." + std_name;
        Class cl = findEngineClass(cands_name, type);
        if (cl != null) {
            return cl;
        }
        throw new NoSuchAlgorithmException("algorithm "+std_name+" is not available.");
    }

    private static Class findEngineClass(String name, String type) throws NoSuchAlgorithmException{
        // Returns null both when no property names the class and when the named class cannot be
        // loaded, and getClassCandidate then reports the algorithm as unavailable.
        String className = CryptoProperties.getProperty(name);
        if (className == null) {
            return null;
        }
        String err;
        try {
            Class cl;
            cl = Class.forName(className);
            return cl;
        } catch (ClassNotFoundException e) {
            return null;
        } catch (NoSuchMethodError nme) {
            err=" does not have a zero-argument constructor.\n"+nme;
        } catch (LinkageError le) {
            err=" could not be linked correctly.\n"+le;
        }
        throw new NoSuchAlgorithmException("Class configured for "+type+": "+
                className+err);
    }

    private static Hashtable typeToClass = new Hashtable();

    private static Class getClassForType(String type) {
        // Base classes resolved once are kept per type name, so later lookups skip Class.forName.
        Class cl = (Class)typeToClass.get(type);
        if (cl != null) {
            return cl;
        }
        String className = CryptoProperties.getProperty("Type."+type);
        if (className == null) {
            return null;
        }
        cl = null;
        try {
            cl = Class.forName(className);
        } catch(ClassNotFoundException cnfe) {
            /* ignore */
        }
        typeToClass.put(type, cl);
        return cl;
    }

    public static void reportBug(String s) {
        System.err.println("\n"+s+"\n\n");
    }
}
