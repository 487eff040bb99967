/*
 * Decides, for each class file handed to the agent, whether and how to instrument it with ASM,
 * then returns the rewritten bytes. Each entry point first runs a code-free analysis pass that
 * fills the shared ClassContext with the class name, superclass, interfaces and annotations. Based
 * on that, the code filters by package prefix, the white list and an existing Instrumented
 * annotation, and then builds a visitor chain for the lifecycle, listener, WebViewClient or guard
 * case. write returns null when a class is left alone. write2 rewrites every class, including
 * filtered ones, through ClassNameVisitor. Static flags, lists and the logger are shared by all
 * instances.
 */
package com.nc.compile;

import com.nc.compile.instrument.ClassAnalyzerVisitor;
import com.nc.compile.instrument.ClassNameVisitor;
import com.nc.compile.instrument.ClassRewriterAnnotationVisitor;
import com.nc.compile.instrument.ActivityLifecycleVisitor;
import com.nc.compile.instrument.GuardVisitor;
import com.nc.compile.instrument.InstrumentedAnnotationVisitor;
import com.nc.compile.instrument.ListenerClassVisitor;
import com.nc.compile.instrument.WebViewClientVisitor;
import com.nc.compile.util.FileLogger;
import com.nc.compile.util.Logger;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;

/**
 * Because classInfo is reset and refilled on every write or write2 call, one instance can only
 * process one class at a time.
 */
public class ClassWriteDispatcher {
    /**
     * These three switches are read on every dispatch, so changing one affects all later classes
     * for all instances.
     */
    public static boolean manualInstrumentationEnabled = true;
    public static boolean webViewClientHookEnabled = true;
    public static boolean commonVisitorEnabled = true;
    private final ClassRegistry classRegistry;
    /**
     * Holds the analysis results of the current class only. Every visitor in the chain reads it,
     * so it must be filled before the rewriting pass starts.
     */
    private final ClassContext classInfo;
    /**
     * Gets the direct superclass name of each instrumented activity appended to it. It is static
     * and may hold duplicates, so it grows with every matching class for the life of the process.
     */
    private static ArrayList activitySuperNames = new ArrayList();
    /**
     * Evaluated once, when this class is initialized, so a project path set later is not seen.
     */
    private static final String projectPath = MyPremain.getProjectPath();
    /**
     * Static and overwritten by each constructor, so all instances and the static isActivityClass
     * log through the most recently supplied logger.
     */
    private static Logger agentLog;
    /**
     * JVM internal names that isActivityClass compares by exact equality with the direct
     * superclass only. A class extending an app's own BaseActivity, which itself extends
     * android/app/Activity, does not match.
     */
    private static ArrayList activityClasses = new ArrayList(Arrays.asList(
            "android/app/Activity",
            "android/app/Fragment",
            "android/accounts/AccountAuthenticatorActivity",
            "android/app/ActivityGroup",
            "android/app/TabActivity",
            "android/app/AliasActivity",
            "android/app/ExpandableListActivity",
            "android/app/ListActivity",
            "android/app/LauncherActivity",
            "android/preference/PreferenceActivity",
            "android/app/NativeActivity",
            "android/support/v4/app/FragmentActivity",
            "android/support/v4/app/Fragment",
            "android/support/v4/app/DialogFragment",
            "android/support/v4/app/ListFragment",
            "android/support/v7/app/ActionBarActivity",
            "android/support/v7/app/AppCompatActivity",
            "android/support/v7/app/AppCompatDialogFragment",

            // hybrid start
            "org/apache/cordova/CordovaActivity"
            // hybrid end
    ));
    /**
     * Internal names of listener interfaces, with $ for nested types. Only the interfaces a class
     * declares directly are checked against this list, not inherited ones.
     */
    private static ArrayList listenerInterfaces = new ArrayList(Arrays.asList(
            "android/support/v4/view/ViewPager$OnPageChangeListener",
            "android/widget/AdapterView$OnItemClickListener",
            "android/widget/AdapterView$OnItemSelectedListener",
            "android/view/View$OnClickListener",
            "android/support/v7/widget/Toolbar$OnMenuItemClickListener",
            "android/widget/AdapterView$OnItemSelectedListener",
            "android/view/MenuItem$OnMenuItemClickListener"
    ));

    public ClassWriteDispatcher(final Logger logger){
        agentLog =logger;
        classRegistry = ClassRegistry.getInstance();
        classInfo = new ClassContext(classRegistry,agentLog);
    }

    /**
     * Passing the reader to the writer lets ASM copy the constant pool and any methods no visitor
     * changes. The result is null whenever write decides to leave the class alone.
     */
    public byte[] visitClassBytes(byte[] classBytes) {
        final ClassReader reader = new ClassReader(classBytes);
        final ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        // The analysis pass sees no method bodies.
        return this.write(reader, writer, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }
    /**
     * Returns null only when the stream cannot be read as a class. Otherwise write2 always
     * produces bytes.
     */
    public byte[] visitClassBytes(InputStream stream) {

        try {

            final ClassReader reader = new ClassReader(stream);

            final ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
            // SKIP_CODE affects only the analysis pass inside write2.
            return    this.write2(reader, writer, ClassReader.SKIP_CODE);

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns instrumented bytes, or null when the class is excluded, white-listed, already
     * annotated as Instrumented, or matches no branch. The flags apply only to the analysis pass.
     */
    public byte[] write(ClassReader reader, ClassWriter writer, int flags) {
        ArrayList whiteList = getWhiteList();

        // Without this reset, annotations and names from the previous class would leak into this
        // class's decisions.
        classInfo.reset();
        // The analysis pass writes nothing. It only populates classInfo, which every check below
        // reads.
        reader.accept(new ClassAnalyzerVisitor(classInfo,agentLog),flags);
        String parentClassName = classInfo.getSuperName();
        String[] interfacesName = classInfo.getInterfaces();
        int implementsListener = 0;
        String className = classInfo.getClassName();
        ClassVisitor visitor = writer;


        // The agent's own Agent class is handled before the prefix exclusion below, so it is
        // rewritten even though its name starts with com/nc/.
        if("com/nc/agent/android/Agent".equals(className)){

            visitor = new InstrumentedAnnotationVisitor(visitor, classInfo, agentLog);

            visitor = new ClassRewriterAnnotationVisitor(visitor, classInfo, agentLog);
            // Visitors receive frames in uncompressed form.
            reader.accept(visitor, ClassReader.EXPAND_FRAMES);
            // A marker line is appended to nc.txt under the project path, or under the JVM working
            // directory when no project path is set.
            if (projectPath != null && projectPath.length() > 0){

                FileLogger fileLogger = new FileLogger(projectPath+"/nc.txt");
                fileLogger.info("TDSDK v"+MyPremain.getVersion()+" integration success.");
            }else {
                String userDir = System.getProperty("user.dir");
                agentLog.info("TDRSP " + userDir);
                FileLogger fileLogger = new FileLogger(userDir+"/nc.txt");
                fileLogger.info("TDSDK v"+MyPremain.getVersion()+" integration success.");
            }

            return  writer.toByteArray();
        }

        // Classes under these prefixes, and the two exact names, are never instrumented. This
        // check runs before the white list is even consulted.
        if(className.startsWith("android/") ||
                className.startsWith("com/google/") ||
                className.startsWith("bonree/") ||
                className.startsWith("com/bonree/") ||
                className.startsWith("nc/") ||
                className.startsWith("com/nc/") ||
                className.startsWith("com/blueware/") ||
                className.startsWith("com/networkbench/") ||
                className.startsWith("com/nostra13/") ||
                className.equals("com/pingan/isp/main/fragment/ZJMainFragment") ||



                className.startsWith("com/hianalytics/android/") || className.startsWith("com/mato/sdk/") ||
                className.startsWith("com/iflytek/") || className.startsWith("com/mitake/core/") ||
                className.startsWith("okhttp3/") ||
                className.equals("com/paic/zhifu/wallet/activity/modules/loginv4/LoginActivityV4")  ||
                className.startsWith("com/bestpay")

                ){
            return null;
        }

        // The search stops at the first declared interface found in listenerInterfaces. One match
        // is enough to enable listener instrumentation.
        for (int i = 0; i < interfacesName.length; i++) {
            if (listenerInterfaces.contains(interfacesName[i])) {
                implementsListener = 1;
                break;
            }
        }

        // Nested classes match only when their top-level name equals an entry exactly. Top-level
        // classes also match by prefix. With entry com/a/B, com/a/B$1 is skipped, but with entry
        // com/a it is not, while com/a/C is skipped.
        for (final String classNameFilter : (ArrayList<String>) whiteList) {
            if (className.contains("$")) {
                final String topLevelName = className.split("\\$")[0];
                if (classNameFilter.equals(topLevelName)) {
                    agentLog.error("TDSDK White list " + className);
                    return null;
                }
            } else {

                if (className.equals(classNameFilter)) {
                    agentLog.error("TDSDK White list " + className);
                    return null;
                }
                if (className.startsWith(classNameFilter)) {
                    agentLog.error("TDSDK White list " + className);
                    return null;
                }

            }
        }

        // A class that already carries the Instrumented annotation falls through to return null,
        // so it is never instrumented a second time.
        if(!classInfo.hasAnnotation("Lcom/nc/agent/android/instrumentation/Instrumented;") )
        {
            // Lifecycle instrumentation needs both conditions: the direct superclass is a known
            // activity or fragment type, and the class is in the target set.
            if(isActivityClass(parentClassName) && (MyPremain.targetClasses.contains(className))){
                activitySuperNames.add(parentClassName);
                visitor = new InstrumentedAnnotationVisitor(visitor, classInfo, agentLog);
                if(commonVisitorEnabled){
                    visitor = new GuardVisitor(visitor, classInfo, agentLog);
                }
                // Each wrapper becomes the new head of the chain, so the last one created sees
                // events first. Here the listener visitor runs before the lifecycle, guard and
                // annotation visitors, which then feed the writer.
                visitor = new ActivityLifecycleVisitor(visitor,this.classInfo,agentLog,true);
                if(implementsListener == 1){
                    if (manualInstrumentationEnabled) {
                        visitor = new ListenerClassVisitor(visitor,this.classInfo,agentLog);
                    }
                }
                // Frames are expanded so the inserted code can be handled with uncompressed frame
                // data.
                reader.accept(visitor, ClassReader.EXPAND_FRAMES);
                return writer.toByteArray();
            } else if(MyPremain.targetClasses.contains(className)){
                visitor = new InstrumentedAnnotationVisitor(visitor, classInfo, agentLog);
                if(commonVisitorEnabled){
                    visitor = new GuardVisitor(visitor, classInfo, agentLog);
                }
                visitor = new ActivityLifecycleVisitor(visitor,this.classInfo,agentLog,false);
                if(implementsListener == 1){
                    if (manualInstrumentationEnabled) {
                        visitor = new ListenerClassVisitor(visitor,this.classInfo,agentLog);
                    }
                }
                reader.accept(visitor, ClassReader.EXPAND_FRAMES);
                return writer.toByteArray();

            } else {

                // A listener class outside the target set gets only listener, guard and annotation
                // instrumentation. This case takes precedence over the WebViewClient case.
                if (implementsListener == 1 && manualInstrumentationEnabled) {
                    // inject the listener callbacks
                    visitor = new InstrumentedAnnotationVisitor(visitor, classInfo, agentLog);
                    if(commonVisitorEnabled){
                        visitor = new GuardVisitor(visitor, classInfo, agentLog);
                    }

                    // The ListenerClassVisitor is created inline as the outermost visitor, ahead
                    // of the guard and annotation visitors.
                    reader.accept(new ListenerClassVisitor(visitor,classInfo,agentLog),ClassReader.EXPAND_FRAMES);
                    return writer.toByteArray();
                } else if(parentClassName.equals("android/webkit/WebViewClient") && webViewClientHookEnabled){
                    visitor = new InstrumentedAnnotationVisitor(visitor, classInfo, agentLog);
                    if(commonVisitorEnabled){
                        visitor = new GuardVisitor(visitor, classInfo, agentLog);
                    }
                    reader.accept(new WebViewClientVisitor(visitor,classInfo,agentLog),ClassReader.EXPAND_FRAMES);
                    return writer.toByteArray();
                } else if(commonVisitorEnabled){
                    visitor = new GuardVisitor(visitor, classInfo, agentLog);
                    visitor = new InstrumentedAnnotationVisitor(visitor, classInfo, agentLog);
                    // Stack map frames are not passed down the chain, and the writer recomputes only
                    // max stack and locals.
                    reader.accept(visitor, ClassReader.SKIP_FRAMES);
                    return writer.toByteArray();
                }
            }
        }
        // Reached for annotated classes, and for classes that match no branch when
        // commonVisitorEnabled is false.
        return null;
    }

    /**
     * Unlike write, this method never returns null. Excluded or already annotated classes are
     * still passed through the final two visitors, without any other instrumentation.
     */
    public byte[] write2(ClassReader reader, ClassWriter writer, int flags) {
        ArrayList whiteList = getWhiteList();
        // Set by the prefix list or the white list. When true, it blocks every instrumentation
        // branch except the Agent case.
        boolean needsFilter = false;
        classInfo.reset();
        reader.accept(new ClassAnalyzerVisitor(classInfo,agentLog),flags);
        String parentClassName = classInfo.getSuperName();
        String[] interfacesName = classInfo.getInterfaces();
        int implementsListener = 0;
        String className = classInfo.getClassName();
        for (int i = 0; i < interfacesName.length; i++) {
            if (listenerInterfaces.contains(interfacesName[i])) {
                implementsListener = 1;
                break;
            }
        }

        // This prefix set differs from the one in write. For example, okhttp3/ is excluded there
        // but not here, and io/bugtags/ is excluded here but not there.
        if(className.startsWith("com/hianalytics/android/") ||
                className.startsWith("bonree/") ||
                className.startsWith("com/bonree/") ||
                className.startsWith("nc/") ||
                className.startsWith("com/nc/") ||
                className.startsWith("android/") ||
                className.startsWith("com/google/") ||
                className.startsWith("com/networkbench/") ||
                className.startsWith("net/wequick/small") ||
                className.startsWith("com/blueware/") ||
                className.startsWith("com/mato/sdk/") ||
                className.startsWith("com/iflytek/") ||
                className.startsWith("io/bugtags/") || className.startsWith("com/bugtags/") ||
                className.equals("com/paic/zhifu/wallet/activity/modules/loginv4/LoginActivityV4")  ||
                className.startsWith("com/bestpay")
                ){
            needsFilter = true;
        }

        // Same matching rules as write, but a hit only sets needsFilter and the loop goes on.
        for (final String classNameFilter : (ArrayList<String>) whiteList) {
            // A nested-class match sets the flag without logging, unlike the top-level matches
            // below.
            if (className.contains("$")) {
                final String topLevelName = className.split("\\$")[0];
                if (classNameFilter.equals(topLevelName)) {
                    needsFilter = true;
                }
            } else {

                if (className.equals(classNameFilter)) {
                    agentLog.error("TDSDK White list " + className);
                    needsFilter = true;
                    // The continue skips the prefix test, so an exact match is logged once for
                    // this entry rather than twice.
                    continue;
                }
                if (className.startsWith(classNameFilter)) {
                    agentLog.error("TDSDK White list " + className);
                    needsFilter = true;
                }


            }

        }
        ClassVisitor rewriteVisitor = writer;
        // The Agent class gets only the rewriter annotation visitor here. The annotation visitor
        // added after these branches wraps it.
        if("com/nc/agent/android/Agent".equals(className)){
            rewriteVisitor = new ClassRewriterAnnotationVisitor(rewriteVisitor, classInfo, agentLog);
            if (projectPath != null && projectPath.length() > 0){
                FileLogger fileLogger = new FileLogger(projectPath+"/nc.txt");
                fileLogger.info("TDSDK v"+MyPremain.getVersion()+" integration success.");
            }else {
                String userDir = System.getProperty("user.dir");
                agentLog.info("TDRSP " + userDir);
                FileLogger fileLogger = new FileLogger(userDir+"/nc.txt");
                fileLogger.info("TDSDK v"+MyPremain.getVersion()+" integration success.");
            }
        }else if(!classInfo.hasAnnotation("Lcom/nc/agent/android/instrumentation/Instrumented;") && !needsFilter){
            boolean startsWithAndroid = className.startsWith("android/");
            boolean startsWithGoogle = className.startsWith("com/google/");
            boolean startsWithBonree = className.startsWith("bonree/");
            boolean startsWithComBonree = className.startsWith("com/bonree/");
            boolean startsWithNc = className.startsWith("nc/");
            boolean startsWithComNc = className.startsWith("com/nc/");
            boolean startsWithBlueware = className.startsWith("com/blueware/");
            boolean startsWithNetworkbench = className.startsWith("com/networkbench/");
            boolean startsWithBestpay = className.startsWith("com/bestpay");

            if (!startsWithAndroid && !startsWithGoogle && !startsWithBonree && !startsWithComBonree && !startsWithNc && !startsWithComNc
                    && !startsWithBlueware && !startsWithNetworkbench && !startsWithBestpay) {
                // This is true unless the class is both a direct activity subclass and a target.
                // Non-activity targets, listeners, WebViewClient subclasses and the guard fallback
                // are therefore handled first.
                if (!isActivityClass(parentClassName) || !MyPremain.targetClasses.contains(className)) {
                    if(MyPremain.targetClasses.contains(className)){
                        rewriteVisitor = new InstrumentedAnnotationVisitor(rewriteVisitor, classInfo, agentLog);
                        if(commonVisitorEnabled){
                            rewriteVisitor = new GuardVisitor(rewriteVisitor, classInfo, agentLog);
                        }
                        rewriteVisitor = new ActivityLifecycleVisitor(rewriteVisitor,this.classInfo,agentLog,false);
                        if(implementsListener == 1){
                            if (manualInstrumentationEnabled) {
                                rewriteVisitor = new ListenerClassVisitor(rewriteVisitor,this.classInfo,agentLog);
                            }
                        }

                    } else {

                        // These branches choose among the same three cases, in the same order, as
                        // in write. However, the whole chain is run once at the end rather than
                        // inside each branch.
                        if (implementsListener == 1 && manualInstrumentationEnabled) {
                            // inject the listener callbacks
                            rewriteVisitor= new InstrumentedAnnotationVisitor(rewriteVisitor, classInfo, agentLog);
                            if(commonVisitorEnabled){
                                rewriteVisitor= new GuardVisitor(rewriteVisitor, classInfo, agentLog);
                            }

                            rewriteVisitor= new ListenerClassVisitor(rewriteVisitor, classInfo, agentLog);
                        } else if(webViewClientHookEnabled && parentClassName.equals("android/webkit/WebViewClient")){
                            rewriteVisitor= new InstrumentedAnnotationVisitor(rewriteVisitor, classInfo, agentLog);
                            if(commonVisitorEnabled){
                                rewriteVisitor= new GuardVisitor(rewriteVisitor, classInfo, agentLog);
                            }
                            rewriteVisitor= new WebViewClientVisitor(rewriteVisitor,classInfo,agentLog);
                        } else if(commonVisitorEnabled){
                            rewriteVisitor= new GuardVisitor(rewriteVisitor, classInfo, agentLog);
                            rewriteVisitor = new InstrumentedAnnotationVisitor(rewriteVisitor, classInfo, agentLog);
                        }
                    }
                }
                else
                    {
                        // A direct activity subclass in the target set gets the lifecycle visitor
                        // with true, mirroring the first branch of write.
                        activitySuperNames.add(parentClassName);
                        rewriteVisitor = new InstrumentedAnnotationVisitor(rewriteVisitor, classInfo, agentLog);
                        if(commonVisitorEnabled){
                            rewriteVisitor = new GuardVisitor(rewriteVisitor, classInfo, agentLog);
                        }
                        rewriteVisitor = new ActivityLifecycleVisitor(rewriteVisitor,this.classInfo,agentLog,true);
                        if(implementsListener == 1){
                            if (manualInstrumentationEnabled) {
                                rewriteVisitor = new ListenerClassVisitor(rewriteVisitor,this.classInfo,agentLog);
                            }
                        }

                    }
            }
        }

        // every class passes through the annotation and class name visitors
        rewriteVisitor = new InstrumentedAnnotationVisitor(rewriteVisitor, classInfo, agentLog);
        // SKIP_FRAMES applies to every class written by this method.
        reader.accept(new ClassNameVisitor(rewriteVisitor,classInfo),ClassReader.SKIP_FRAMES);
        // Every path reaches this point. Any chain built above is therefore wrapped by a second
        // InstrumentedAnnotationVisitor and then by ClassNameVisitor, which receives events first.
        return writer.toByteArray();
    }

    /**
     * A null name is logged and treated as not an activity. Because activityClasses is non-empty,
     * that check runs on the first loop iteration.
     */
    static boolean isActivityClass(String className) {
        Iterator iterator = activityClasses.iterator();

        while(iterator.hasNext()) {
            String activityClass = (String)iterator.next();
            if(className == null) {
                agentLog.error("the name of packageName is null");
                return false;
            }

            if(className.equals(activityClass)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The white list is looked up again on every write or write2 call, so edits to the file or
     * property apply to the next class processed. Any failure is printed, and whatever was
     * collected so far, possibly an empty list, is returned.
     */
    private static ArrayList getWhiteList() {
        ArrayList list = new ArrayList();
        try {
            // The properties file is looked for in the directory that contains the code source of
            // MyMain, for example the folder holding the agent jar.
            String filePath = MyMain.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            File f = new File(filePath);
            String propertiesFilePath = f.getParent()+File.separator+"SDKConfig.properties";
            File propertiesFile = new File(propertiesFilePath);
            // The system property is consulted only when the file is absent. An existing file
            // without a white_list key yields an empty list.
            if(propertiesFile.exists()){
                try {
                    Properties properties = new Properties();
                    InputStream in = new BufferedInputStream(new FileInputStream(propertiesFile));
                    properties.load(in);
                    in.close();
                    if(properties.containsKey("white_list")){
                        String whiteList = properties.getProperty("white_list").trim();
                        // Entries are split on semicolons, trimmed, and have every dot turned into
                        // a slash. The value com.a.B; com.c becomes com/a/B and com/c, and empty
                        // pieces such as the one after a trailing semicolon are dropped.
                        if(whiteList.contains(";")){
                            String[] entries = whiteList.split(";");
                            for(String s : entries) {
                                s = s.trim();
                                if( s.length() > 0 ){
                                    list.add(s.replace(".", "/"));
                                }
                            }
                        }else if(whiteList.length() > 0){
                            list.add(whiteList.replace(".", "/"));
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else{
                // The file is missing, so the list comes from the nc_white_list system property
                // instead.
                list = getWhiteListFromSystem();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns an empty list when nc_white_list is unset. Unlike the file format, this parser drops
     * any entry that contains a # character.
     */
    public static ArrayList getWhiteListFromSystem() {
        ArrayList list = new ArrayList();
        String whiteList = System.getProperty("nc_white_list");
        if(whiteList != null){
            if(whiteList.contains(";")){
                String[] entries = whiteList.split(";");
                for(String s : entries){
                    s = s.trim();
                    // The value a.b;#c.d;;e yields a/b and e: the # entry and the empty piece are
                    // both skipped.
                    if( s.length() > 0 && !s.contains("#")){
                        list.add(s.replace(".", "/"));
                    }
                }
            }else if(whiteList.trim().length() > 0 && !whiteList.contains("#")){
                list.add(whiteList.replace(".", "/"));
            }
        }
        return list;
    }
}
