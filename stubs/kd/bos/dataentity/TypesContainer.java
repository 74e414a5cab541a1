// Stand-in for the host platform's type registry (plain reflection).
package kd.bos.dataentity;

public final class TypesContainer {
    public static Object createInstance(String className) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = TypesContainer.class.getClassLoader();
            }
            return Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            throw new RuntimeException("Cannot create instance of " + className, e);
        }
    }
}
