/*
 * Turns the SAX events of a config XML into three lists: screen items from s, app items from a,
 * and key/value pairs from k. The root's tj attribute is stored first and copied into every item
 * read after it, and currentItem ties each m element to the item that encloses it, so
 * PlistParser.readMarket can attach market data to that item. An a whose package is already
 * installed on the device is dropped, and its m children with it. Callers read the getters once
 * parsing has ended.
 */
package com.rensara.smartsystem;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析配置XML
 * <pre>
 * &lt;config tj="统计Url"&gt;
 *   &lt;s id="1" jump="1" pic="图片Url" url="跳转Url"/&gt;
 *   &lt;a id="11" jump="2" pic="图标Url" url="跳转Url" package="包名" name="名称" desc="描述" label="版本标记" extra="101"&gt;
 *     &lt;m url="市场链接" market="市场名" p="市场包名"/&gt;
 *   &lt;/a&gt;
 *   &lt;k key="键" value="值"/&gt;
 * &lt;/config&gt;
 * </pre>
 * @Description: ConfigParser
 * @Class: ConfigParser
 *
 */
public class ConfigParser extends DefaultHandler {

	private List<ItemData> screenList; // 插屏列表
	private List<ItemData> appList; // 应用列表
	private List<KeyValue> prefPairs; // 键值对
	private Context context;
	/**
	 * Copied into each item as it is read, so only items that follow the config start tag get the
	 * tj value.
	 */
	private String tjTag;
	private ItemData currentItem; // 正在读的项，<m> 属于它

	public ConfigParser(Context context) {
		this.screenList = new ArrayList<ItemData>();
		this.appList = new ArrayList<ItemData>();
		this.prefPairs = new ArrayList<KeyValue>();
		this.tjTag = "";

		this.context = context;
	}

	public List<ItemData> getScreenList() {
		return screenList;
	}

	public List<ItemData> getAppList() {
		return appList;
	}

	public List<KeyValue> getPrefPairs() {
		return prefPairs;
	}

	/**
	 * Copies the known attributes by case-insensitive name and ignores the rest, so an item
	 * lacking an attribute keeps whatever ItemData holds by default. The image name is the md5 of
	 * the picture URL, so items sharing a picture share one image name.
	 */
	private ItemData readItem(String type, Attributes attributes) {
		ItemData item = new ItemData();
		item.setType(type);
		for (int i = 0; i < attributes.getLength(); i++) {
			String name = attributes.getQName(i);
			String value = attributes.getValue(i);
			if (name.equalsIgnoreCase("id")) {
				item.setId(value);
			} else if (name.equalsIgnoreCase("jump")) {
				item.setJumpType(value);
			} else if (name.equalsIgnoreCase("pic")) {
				item.setPicUrl(value);
			} else if (name.equalsIgnoreCase("url")) {
				item.setUrl(value);
			} else if (name.equalsIgnoreCase("package")) {
				item.setPackageName(value);
			} else if (name.equalsIgnoreCase("name")) {
				item.setName(value);
			} else if (name.equalsIgnoreCase("desc")) {
				item.setDesc(value);
			} else if (name.equalsIgnoreCase("label")) {
				item.setLabel(value);
			} else if (name.equalsIgnoreCase("extra")) {
				item.setExtra(value);
			}
		}
		item.setTjUrl(tjTag);
		item.setImageName(SmartSystemHelper.md5(item.getPicUrl()));
		return item;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		if (qName.equalsIgnoreCase("config")) {
			if (attributes.getValue("tj") != null) {
				tjTag = attributes.getValue("tj");
			}
		} else if (qName.equalsIgnoreCase("s")) {
			// An s item is always kept and becomes the owner of the m elements that follow it.
			currentItem = readItem("screen", attributes);
			screenList.add(currentItem);
		} else if (qName.equalsIgnoreCase("a")) {
			ItemData app = readItem("app", attributes);
			// 已安装的应用不再推广
			if (!SmartSystemHelper.isAppInstalled(context, app.getPackageName())) {
				appList.add(app);
				// currentItem is set only for kept apps and is null after the previous close tag,
				// so the m children of a skipped app find null and are ignored.
				currentItem = app;
			}
		} else if (qName.equalsIgnoreCase("m")) {
			if (currentItem != null) {
				PlistParser.readMarket(context, currentItem, attributes);
			}
		} else if (qName.equalsIgnoreCase("k")) {
			KeyValue pair = new KeyValue();
			// A missing key or value attribute becomes an empty string, never null.
			pair.setKey(attributes.getValue("key") == null ? "" : attributes.getValue("key"));
			pair.setValue(attributes.getValue("value") == null ? "" : attributes.getValue("value"));
			prefPairs.add(pair);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Clearing on close keeps an m outside any item, such as one directly under config, from
		// being attached to the last item.
		if (qName.equalsIgnoreCase("s") || qName.equalsIgnoreCase("a")) {
			currentItem = null;
		}
	}
}
