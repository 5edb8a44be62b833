/*
 * Replaces each <img> tag in chat text with a plain-text marker built from the matching stored
 * icon's translated description, then flattens what remains of the HTML to text. parseText finds
 * tags with a regex. getPath parses each tag as XML into an Img object to read its src, and the
 * repository looks the icon up by that src. Tags with no single matching icon are removed.
 */
package com.calneno.astrid.emergencyapp.domain.chaticon;

import android.content.res.Configuration;
import android.text.Html;
import android.text.Spanned;

import com.calneno.astrid.emergencyapp.infrastructure.Utilities;
import com.stanfy.gsonxml.GsonXmlBuilder;
import com.stanfy.gsonxml.XmlParserCreator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ChatIconParser {

    private static final String TAG = "ChatIconParser";

    private ChatIconRepository chatIconRepository;
    private Configuration configuration;
    /**
     * Builds a fresh pull parser on each call. A factory failure is rethrown unchecked, so it ends
     * up as a RuntimeException from parseText.
     */
    private XmlParserCreator parserCreator = new XmlParserCreator() {
        @Override
        public XmlPullParser createParser() {
            try {
                return XmlPullParserFactory.newInstance().newPullParser();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    };

    public ChatIconParser(ChatIconRepository chatIconRepository, Configuration configuration) {
        this.chatIconRepository = chatIconRepository;
        this.configuration = configuration;
    }

    public String parseText(String str) {
        Utilities.LogInfo(TAG, "text to parse: " + str);
        Pattern imgTagPattern = Pattern.compile("<img(.*?)>", Pattern.DOTALL);
        Matcher imgTagMatcher = imgTagPattern.matcher(str);
        while (imgTagMatcher.find()) {
            String img = imgTagMatcher.group(0);
            String iconId = getPath(img);
            ChatIcon specificChatIcon = chatIconRepository.getChatIconForPath(iconId);
            // A tag that matches no single stored icon is dropped. The description is translated
            // to the configuration locale before it is inserted.
            if (specificChatIcon == null) {
                str = str.replace(img, "");
            } else {
                specificChatIcon.updateTranslatedDescription(configuration.locale);
                // For example, an icon described as Ambulance turns the tag into " APP/Ambulance
                // ". String.replace swaps every copy of the same tag at once.
                str = str.replace(img, " APP/" + specificChatIcon.getDescription() + " ");
            }
            // The matcher is rebuilt because str has changed, so each search starts again from the
            // beginning. The loop ends once no <img tag is left, since each pass removes every
            // copy of the tag it found.
            imgTagMatcher = imgTagPattern.matcher(str);
        }
        return parseHtml(str);
    }

    private String parseHtml(String str) {
        Spanned spanned = Html.fromHtml(str);
        // Newlines in the flattened text are removed, so line breaks that came from the HTML are
        // lost.
        return spanned.toString().replace("\n", "");
    }

    private String getPath(String img) {
        return new GsonXmlBuilder()
                .setXmlParserCreator(parserCreator)
                .create()
                .fromXml(fix(img), Img.class)
                .getSrc().replace("&amp;", "&");
    }

    /**
     * Closes the tag and escapes & so the XML parser accepts it. For example, <img
     * src="a?x=1&y=2"> becomes <img src="a?x=1&amp;y=2"/>. getPath turns &amp; back into & in the
     * src it reads.
     */
    private String fix(String text) {
        return text.replace("\">", "\"/>").replace("&", "&amp;");
    }
}
