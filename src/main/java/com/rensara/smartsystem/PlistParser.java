/*
 * Turns a promo XML document into a list of ItemData as a SAX handler. The plist root supplies
 * htime, ptime, ftime and tj attributes. Each v element builds a "view" item and each a element
 * builds an "app" item. A nested m element can switch the item being built to a market jump.
 * startDocument must run before any element, since it creates the list that endElement appends to.
 * currentItem holds the item between its start and end tags.
 */
package com.rensara.smartsystem;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析XML
 * @Description: PlistParser
 * @Class: PlistParser
 *
 */
public class PlistParser extends DefaultHandler {

	/**
	 * Stays null until startDocument, so getItems returns null if no parse has run.
	 */
	private List<ItemData> items; // 列表
	/**
	 * Null when no item is open or when an app item was dropped, which makes endElement and m
	 * elements skip it.
	 */
	private ItemData currentItem;
	private String currentTag;
	private Context context;
	private String htime;
	private String ptime;
	private String ftime;
	/**
	 * Copied into every item as its tracking URL, so tj must be read from plist before the items
	 * that use it.
	 */
	private String tjTag;
	
	public PlistParser(Context context) {
		this.items = null;
		this.currentItem = null;
		this.currentTag = null;
		this.context = null;
		this.htime = "";
		this.ptime = "";
		this.ftime = "";
		this.tjTag = "";
		
		this.context = context;
	}
	
	public List<ItemData> getItems() {
		return items;
	}

	public String getHtime() {
		return htime;
	}

	public String getPtime() {
		return ptime;
	}

	public String getFtime() {
		return ftime;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		
	}

	@Override
	public void endDocument() {

	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Closing either item tag commits the open item once, then clears it so a stray second
		// close adds nothing.
		if (qName.equalsIgnoreCase("v") || qName.equalsIgnoreCase("a")) {
			if (currentItem != null) {
				items.add(currentItem);
				currentItem = null;
			}
		}
		currentTag = null;
	}

	@Override
	public void startDocument() {
		// Each parse starts a fresh list, so reusing the handler drops earlier results.
		items = new ArrayList<ItemData>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		if (qName.equalsIgnoreCase("plist")) {
			for (int i = 0; i < attributes.getLength(); i++) {
				// Attribute names match case-insensitively, and unknown attributes are ignored.
				if (attributes.getQName(i).equalsIgnoreCase("htime")) {
					htime = attributes.getValue(attributes.getQName(i));
				} else if (attributes.getQName(i).equalsIgnoreCase("ptime")) {
					ptime = attributes.getValue(attributes.getQName(i));
				} else if (attributes.getQName(i).equalsIgnoreCase("ftime")) {
					ftime = attributes.getValue(attributes.getQName(i));
				} else if (attributes.getQName(i).equalsIgnoreCase("tj")) {
					tjTag = attributes.getValue(attributes.getQName(i));
				}
			}
		} else if (qName.equalsIgnoreCase("v")) {
			currentItem = new ItemData();
			currentItem.setType("view");
			for (int i = 0; i < attributes.getLength(); i++) {
				if (attributes.getQName(i).equalsIgnoreCase("id")) {
					currentItem.setId(attributes.getValue(attributes.getQName(i)));
				} else if (attributes.getQName(i).equalsIgnoreCase("jump")) {
					currentItem.setJumpType(attributes.getValue(attributes.getQName(i)));
				} else if (attributes.getQName(i).equalsIgnoreCase("pic")) {
					currentItem.setPicUrl(attributes.getValue(attributes.getQName(i)));
				} else if (attributes.getQName(i).equalsIgnoreCase("url")) {
					currentItem.setUrl(attributes.getValue(attributes.getQName(i)));
				} else if (attributes.getQName(i).equalsIgnoreCase("name")) {
					currentItem.setName(attributes.getValue(attributes.getQName(i)));
				} else if (attributes.getQName(i).equalsIgnoreCase("desc")) {
					currentItem.setDesc(attributes.getValue(attributes.getQName(i)));
				} else if (attributes.getQName(i).equalsIgnoreCase("ptype")) {
					// The ptype attribute is stored as the item's extra value.
					currentItem.setExtra(attributes.getValue(attributes.getQName(i)));
				}
			}
			currentItem.setTjUrl(tjTag);
			// The cached image file name is the md5 of the picture URL, so two items with the same
			// picture share one file.
			currentItem.setImageName(SmartSystemHelper.md5(currentItem.getPicUrl()));
		} else if (qName.equalsIgnoreCase("a")) {
			currentItem = new ItemData();
			currentItem.setType("app");
			for (int i = 0; i < attributes.getLength(); i++) {
				if (attributes.getQName(i).equalsIgnoreCase("id")) {
					currentItem.setId(attributes.getValue(attributes.getQName(i)));
				} else if (attributes.getQName(i).equalsIgnoreCase("jump")) {
					currentItem.setJumpType(attributes.getValue(attributes.getQName(i)));
				} else if (attributes.getQName(i).equalsIgnoreCase("pic")) {
					currentItem.setPicUrl(attributes.getValue(attributes.getQName(i)));
				} else if (attributes.getQName(i).equalsIgnoreCase("url")) {
					currentItem.setUrl(attributes.getValue(attributes.getQName(i)));
				} else if (attributes.getQName(i).equalsIgnoreCase("package")) {
					currentItem.setPackageName(attributes.getValue(attributes.getQName(i)));
				} else if (attributes.getQName(i).equalsIgnoreCase("name")) {
					currentItem.setName(attributes.getValue(attributes.getQName(i)));
				} else if (attributes.getQName(i).equalsIgnoreCase("desc")) {
					currentItem.setDesc(attributes.getValue(attributes.getQName(i)));
				} else if (attributes.getQName(i).equalsIgnoreCase("ptype")) {
					currentItem.setExtra(attributes.getValue(attributes.getQName(i)));
				}
			}
			currentItem.setTjUrl(tjTag);
			// Apps already installed are not offered: nulling currentItem means their end tag adds
			// nothing and any m child is ignored.
			if (SmartSystemHelper.isAppInstalled(context, currentItem.getPackageName())) {
				currentItem = null;
			} else {
				currentItem.setImageName(SmartSystemHelper.md5(currentItem.getPicUrl()));
			}
		} else if (qName.equalsIgnoreCase("m")) {
			if (currentItem != null) {
				// The market lookup needs the item to exist already, so m only has an effect
				// inside an open v or a element.
				readMarket(context, currentItem, attributes);
			}
		}
		currentTag = qName;
	}

	/**
	 * 读取项目下的 &lt;m url="市场链接" market="市场名" p="市场包名"/&gt;：能打开该链接时（有 p 时还需已安装该包）改为跳转 4
	 */
	static void readMarket(Context context, ItemData item, Attributes attributes) {
		// Items already at jump 4 are left as they are. jumpType must be a base-10 integer string,
		// or parseInt throws NumberFormatException, which then ends the parse.
		if (Integer.parseInt(item.getJumpType(), 10) != 4) {
			String url = "";
			String market = "";
			String pkg = "";
			for (int i = 0; i < attributes.getLength(); i++) {
				if (attributes.getQName(i).equalsIgnoreCase("url")) {
					url = attributes.getValue(attributes.getQName(i));
				} else if (attributes.getQName(i).equalsIgnoreCase("market")) {
					market = attributes.getValue(attributes.getQName(i));
				} else if (attributes.getQName(i).equalsIgnoreCase("p")) {
					pkg = attributes.getValue(attributes.getQName(i));
				}
			}
			Intent it = new Intent("android.intent.action.VIEW");
			it.setData(Uri.parse(url));
			// Flags 0 ask the package manager for any activity that can VIEW the URL. With none,
			// the item keeps its original jump and URL.
			List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(it, 0);
			if (activities.size() > 0) {
				// Without a p attribute, any handler is enough, and the market name is set to
				// "list".
				if (pkg.equals("")) {
					item.setJumpType("4");
					item.setUrl(url);
					item.setMarketName("list");
				} else {
					Intent launcher = context.getPackageManager().getLaunchIntentForPackage(pkg);
					// A launch intent exists only for an installed package with a launcher
					// activity. If there is none, the item stays unchanged.
					if (launcher != null) {
						item.setJumpType("4");
						item.setUrl(url);
						item.setMarketName(market);
						item.setMarketPackage(pkg);
					}
				}
			}
		}
	}
}
