/*
 * Loads a patch package from a folder. Its lib jars join the classpath, and patch.xml supplies the
 * version and an ordered list of class names. Each class is loaded from files/mainPatch.jar and
 * instantiated as a Patch. All the work happens in the constructor, so a built PatchDes always
 * holds its patch instances; the getters only return them, and greaterThan compares the package
 * version through Compare.
 */
package com.e3.update.patch;

import com.e3.update.exception.JarLoadException;
import com.e3.update.exception.PatchLoadException;
import com.e3.update.pubsub.ClassLoadUtils;
import com.e3.update.pubsub.Compare;
import com.e3.update.pubsub.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 提供补丁包的定义和加载 （补丁包的定义如下）
 * <p/>
 * 
 * <blockquote>
 * 
 * <pre>
 * E3补丁包将将包含如下内容：
 * patch.xml，表示补丁包的实现。
 * files，补丁包将更新替换的文件目录。
 * 该补丁包采用patch.xml进行定义，包含版本信息，以及补丁包Patch实现列表。
 * patch.xml结构如下;
 * <root>
 *   <version>1.0.0</version>
 *   <patch>com.e3.update.patch.Patch1</patch>
 *   <patch>com.e3.update.patch.Patch2</patch>
 *   ...
 * </root>
 * </pre>
 * 
 * </blockquote>
 * 
 * @see Patch
 * 
 * 
 */
public class PatchDes {
	private static Log log = LogFactory.getLog(PatchDes.class);
	/** 补丁包对应的版本号 */
	private final String version;
	/** 补丁包代码实现 */
	private final List<Patch> patches;
	private List<String> patchClzNames;
	/** 补丁包所在的文件夹 */
	private final File patchDir;

	/**
	 * @param patchDir
	 *            补丁包所在的文件夹
	 */
	@SuppressWarnings("unchecked")
	public PatchDes(File patchDir) throws JarLoadException,
			FileNotFoundException, PatchLoadException {
		super();
		this.patchDir = patchDir;
		try {
			log.debug("补丁包文件加载依赖jar。");
			// Dependencies go on the classpath before any patch class is loaded, so those classes
			// can resolve them.
			ClassLoadUtils.loadClasspath(new StringBuilder().append(patchDir.getPath())
					.append(File.separator).append("lib").toString());
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			throw new JarLoadException("加载自动升级需要的jar包失败！", e);
		}

		File patchXmlFile = new File(new StringBuilder().append(patchDir.getPath())
				.append(File.separator).append("patch.xml").toString());
		// A missing patch.xml or mainPatch.jar gives FileNotFoundException; an unreadable
		// patch.xml gives JarLoadException.
		if (!patchXmlFile.exists()) {
			throw new FileNotFoundException("patch.xml not found");
		}
		log.debug("解析补丁包 patch.xml");
		SAXReader reader = new SAXReader();
		Document patchDoc = null;
		try {
			// do not resolve external entities or DTDs
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			patchDoc = reader.read(patchXmlFile);
		} catch (DocumentException | SAXException e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			throw new JarLoadException("读取升级包配置文件失败！", e);
		}
		Element patchRoot = patchDoc.getRootElement();
		// Text of the version element under the root, kept for getVersion and greaterThan.
		version = patchRoot.elementText("version");
		// Patch elements keep document order, which becomes the order of the returned list; an
		// empty list is allowed.
		List<Element> elements = patchRoot.elements("patch");
		patches = new ArrayList<Patch>();
		File file = new File(new StringBuilder().append(patchDir.getPath())
				.append(File.separator).append("files").append(File.separator)
				.append("mainPatch.jar").toString());

		log.debug(new StringBuilder().append("加载补丁包").append(file.getPath()).toString());
		if (!file.exists()) {
			throw new FileNotFoundException("mainPatch.jar not found");
		}
		try {
			// Patch classes are looked up through a loader for mainPatch.jar. Each named class
			// needs a public no-argument constructor, since newInstance calls it, and must
			// implement Patch or the cast fails.
			URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI()
					.toURL() });
			for (Element prop : elements) {
				if (prop.getText() != null) {
					// Names are trimmed, so whitespace around a class name in patch.xml does no
					// harm.
					Class<?> clazz = loader.loadClass(prop.getText().trim());
					log
							.debug(new StringBuilder().append("加载类")
									.append(prop.getText().trim()).toString());
					Patch tempPatch = (Patch) clazz.newInstance();
					log
							.debug(new StringBuilder().append("加载类")
									.append(tempPatch.getClass()).toString());
					patches.add(tempPatch);
				}
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			// Any load, instantiation or cast failure stops the whole package, so no partial patch
			// list is kept.
			throw new PatchLoadException("加载补丁包失败！", e);
		}

		log.debug(new StringBuilder().append(file.getPath()).append("，加载完成")
				.toString());
	}

	/**
	 * 获取版本号
	 * 
	 * @return 版本号
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * 获取补丁包代码实现，该方法返回的为可执行的代码。
	 * 
	 * @return 补丁包代码完现
	 */
	public List<Patch> getPatches() throws Exception {
		return patches;
	}

	/**
	 * 判断当前版本号比currVersion版本号大
	 * @param currVersion
	 * @return 返回true当前版本号比currVersion版本号大
	 */
	public boolean greaterThan(String currVersion) {
		// Passes the version read from patch.xml first and currVersion second.
		return Compare
				.greaterThan(version, currVersion);
	}

	/**
	 * 获取补丁包所在的文件夹
	 * 
	 * @return 补丁包所在的文件夹
	 */
	public File getPatchDir() {
		return patchDir;
	}

}
