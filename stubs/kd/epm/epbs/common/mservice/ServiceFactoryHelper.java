// Base-library replacement (kd.epm.epbs): scans the class path for @SDKMsService classes.
package kd.epm.epbs.common.mservice;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.epm.epbs.common.annotation.SDKMsService;

public class ServiceFactoryHelper {

    /**
     * 服务名 -> 实现类全名；服务名为 alias，未设置时为类名去掉末尾的 Impl
     */
    public static Map<String, String> getServiceMap(String... packages) {
        Map<String, String> map = new HashMap<>(32);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ServiceFactoryHelper.class.getClassLoader();
        }
        try {
            for (String pkg : packages) {
                String path = pkg.replace('.', '/');
                List<String> classNames = new ArrayList<>();
                Enumeration<URL> urls = loader.getResources(path);
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    if ("jar".equals(url.getProtocol())) {
                        JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            String name = entries.nextElement().getName();
                            if (name.startsWith(path + "/") && name.endsWith(".class")) {
                                classNames.add(name.substring(0, name.length() - 6).replace('/', '.'));
                            }
                        }
                    } else if ("file".equals(url.getProtocol())) {
                        scanDir(new File(URLDecoder.decode(url.getPath(), "UTF-8")), pkg, classNames);
                    }
                }
                for (String className : classNames) {
                    if (className.contains("$")) {
                        continue;
                    }
                    Class<?> clazz = Class.forName(className, false, loader);
                    SDKMsService ann = clazz.getAnnotation(SDKMsService.class);
                    if (ann == null || clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) {
                        continue;
                    }
                    String key = ann.alias();
                    if (key.isEmpty()) {
                        key = clazz.getSimpleName();
                        if (key.endsWith("Impl")) {
                            key = key.substring(0, key.length() - 4);
                        }
                    }
                    map.put(key, clazz.getName());
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return map;
    }

    private static void scanDir(File dir, String pkg, List<String> classNames) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                scanDir(file, pkg + "." + file.getName(), classNames);
            } else if (file.getName().endsWith(".class")) {
                classNames.add(pkg + "." + file.getName().substring(0, file.getName().length() - 6));
            }
        }
    }
}
