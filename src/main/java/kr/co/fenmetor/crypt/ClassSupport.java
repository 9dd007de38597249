package kr.co.fenmetor.crypt;

/**
 * 지정된 클래스가 인터페이스 또는 하위 클래스인지 검사
 */
public class ClassSupport {

    private static Class objectClass = Object.class;

    /**
     * cl라는 클래스가 대상 클래스의 하위 클래스이거나 인터페이스인지 검사
     * @param target 대상 클래스
     * @param cl 검사할 클래스
     * @return 하위 클래스이면 true, 아니면 false
     */
    public static boolean checkAssignFromSuper(Class target, Class cl) {
        // Array classes are recognized by the '[' that starts their names. An interface never
        // extends a class, so it fails a non-interface target.
        if (target.isInterface()) {
            return checkAssignFromInterface(target, cl);
        }
        if (target.getName().charAt(0) == '[') {
            return checkAssignFromArray(target, cl);
        }
        if (cl.isInterface()) {
            return false;
        }
        return checkAssignFromClass(target, cl);
    }

    /**
     * 비교할 클래스가 대상 클래스를 구현하는 지 검사하여
     * @param target 대상 클래스. 인터페이스여야함
     * @param cl 검사할 클래스
     * @return 클래스가 일치하거나 하위(인터페이스)클래스이면 true, 아니면 false
     */
    public static boolean checkAssignFromInterface(Class target, Class cl) {
        // Walks both the directly implemented interfaces and the superclass chain, since an
        // interface may come from a parent class. Object implements nothing, so the search stops
        // there.
        if (target == cl) {
            return true;
        }
        if (cl == objectClass) {
            return false;
        }
        Class interfaces[] = cl.getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            if (checkAssignFromInterface(target, interfaces[i])) {
                return true;
            }
        }
        Class superclass = cl.getSuperclass();
        if (superclass == null) {
            return false;
        }
        return checkAssignFromInterface(target, superclass);
    }

    private static boolean checkAssignFromArray(Class target, Class cl) {
        return false;
    }

    /**
     * Walks up the superclass chain. Reaching Object, or a class with no superclass, ends the walk
     * with false.
     */
    private static boolean checkAssignFromClass(Class target, Class cl) {
        if (target == cl) {
            return true;
        }
        if (cl == objectClass) {
            return false;
        }
        Class superclass = cl.getSuperclass();
        if (superclass == null) {
            return false;
        }
        return checkAssignFromClass(target, superclass);
    }
}
