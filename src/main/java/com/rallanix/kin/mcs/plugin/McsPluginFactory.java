package com.rallanix.kin.mcs.plugin;

import com.ibm.tivoli.monitoring.deployment.config.ui.uiext.ClassLoaderHelper;
import com.ibm.tivoli.monitoring.install.utils.ras.RAS;
import com.ibm.tivoli.monitoring.install.utils.ras.RASLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The plugin factory is responsible for creating instances of mcs plugins
 * for a given product (component). In particular the framework loads the configuration
 * ini file and then instantiates the plugin class.
 */
public class McsPluginFactory {

    /**
     * The method looks into the ini file for the correspondent consuming
     * component and creates a McsPlugin instance if any has been defined for it
     * (if not, the method returns null).
     *
     * @param candleHome
     * @param compCode
     * @param prodArch
     * @return Null if no plugin is configured, or a fully initialized instance
     * @throws McsPluginException Error during creation
     */
    public static McsPlugin createPlugin(String candleHome,String compCode,String prodArch,Hashtable env, String instance) throws McsPluginException {
        RAS.entry(RASLevel.DEBUG_MID,new Object[] {candleHome,compCode,prodArch,instance});

        try {
            // A null code throws NullPointerException, which is not wrapped in McsPluginException.
            compCode = compCode.trim();
            // Only two- or three-character codes pass.
            if(compCode.length() != 2 && compCode.length() != 3) {
                McsPluginException mpexc = new McsPluginException("Invalid component code value: "+compCode);
                RAS.exception(mpexc);
                throw mpexc;

            }

            // Fix the code only if it's 2
            if(compCode.length() == 2) {
                // A two-letter "yn" becomes "kyn", so the file is "config/kyn_config.ini" and the
                // keys are "KYN_JARS" and "KYN_PLUGIN". A three-letter code is used as given, so
                // the file name follows the caller's case.
                compCode = "k"+compCode;
            }
            
            // Load the configuration ini settings file
            File iniFile = new File(candleHome,"config/"+compCode+"_config.ini");

            // A missing ini file means no plugin, not an error.
            if(!iniFile.exists()) {
                RAS.exit(RASLevel.DEBUG_MID,"","ini file not found, not plugin is configured for the component");
                return null;
            }

            Properties ini = new Properties();
            try (FileInputStream iniStream = new FileInputStream(iniFile)) {
                ini.load(iniStream);
            }

            // Read the JARs list
            String jars = ini.getProperty(compCode.toUpperCase()+"_JARS");

            if(jars == null) {
                McsPluginException mpexc = new McsPluginException(compCode.toUpperCase()+"_JARS key not found for ini file: "+iniFile);
                RAS.exception(mpexc);
                throw mpexc;
            }

            // Scan any JAR and add to the list
            ArrayList list = new ArrayList();
            // Entries are comma-separated paths relative to candleHome and are not trimmed.
            // Entries that do not exist are skipped without notice, so an empty URL list is
            // possible.
            for(StringTokenizer st = new StringTokenizer(jars,",");st.hasMoreTokens();) {
                String jar = st.nextToken();
                if(new File(candleHome,jar).exists()) {
                    list.add(new File(candleHome,jar).toURL());
                }
            }

            // Create the extra URLClassLoader
            URLClassLoader urlLoader = URLClassLoader.newInstance((URL [])list.toArray(new URL[0]));

            // create a default classloader, chained to the context classloader if any
            URLClassLoader defaultClassLoader = null;
            // A second loader over the same JARs becomes the thread context loader, while the
            // plugin class itself is loaded through urlLoader. This change outlives the call, even
            // when the steps below throw.
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
            if(contextLoader!=null)
    			defaultClassLoader = new URLClassLoader((URL [])list.toArray(new URL[0]),contextLoader);
    		else
    			defaultClassLoader = new URLClassLoader((URL [])list.toArray(new URL[0]));
			
            // And set as starting default context classloader
            Thread.currentThread().setContextClassLoader(defaultClassLoader);
            
			ClassLoaderHelper.setClassLoader(defaultClassLoader);
            
            String pluginClassName = ini.getProperty(compCode.toUpperCase()+"_PLUGIN");
            
            if(pluginClassName == null) {
                McsPluginException mpexc = new McsPluginException(compCode.toUpperCase()+"_PLUGIN key not found for ini file: "+iniFile);
                RAS.exception(mpexc);
                throw mpexc;
            }

            try {
                // Return the instance
                Class pluginClass = urlLoader.loadClass(pluginClassName);
                // Needs a public no-argument constructor, but McsPlugin's is protected, so each
                // subclass must declare one.
                Object plugin = pluginClass.newInstance();

                if(plugin instanceof McsPlugin) {
                    McsPlugin mplugin = (McsPlugin)plugin;
                    // Every field is set before init(), so init() can use getIniSetting,
                    // getProdHome and the environment.
                    mplugin.setPluginClassLoader(urlLoader);
                    mplugin.setCandleHome(candleHome);
                    mplugin.setProdArch(prodArch);
                    mplugin.setCompCode(compCode);
                    mplugin.setEnv(env);
                    mplugin.setIniSettings(ini);
                    mplugin.setInstance(instance);

                    mplugin.init();

                    return mplugin;
                } else {
                    throw new McsPluginException("MCS plugin incompatible type: "+plugin.getClass().getName());
                }
            }catch(ClassNotFoundException cnfe) {
                RAS.exception(cnfe);
                throw new McsPluginException("MCS plugin class not found: "+pluginClassName);
            }catch(InstantiationException ie) {
                RAS.exception(ie);
                throw new McsPluginException("MCS plugin instantiate error: "+ie.getMessage());
            }catch(IllegalAccessException iae) {
                RAS.exception(iae);
                throw new McsPluginException("MCS plugin access error: "+iae.getMessage());
            }
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException must be caught before its superclass IOException. Both end in
            // the same message.
            RAS.exception(fnfe);
            throw new McsPluginException("MCS plugin load error: "+fnfe.getMessage());
        }catch (IOException ioe) {
            RAS.exception(ioe);
            throw new McsPluginException("MCS plugin load error: "+ioe.getMessage());
        }
    }


    public static void main(String [] args) throws Exception {
        RAS.entry(RASLevel.DEBUG_MIN,args);

        // Treats the working directory as candleHome and code "yn" as "kyn".
        McsPluginFactory.createPlugin(new File(".").getAbsolutePath(), "yn", "hp11", null, null);

        RAS.exit(RASLevel.DEBUG_MIN);
    }
}
