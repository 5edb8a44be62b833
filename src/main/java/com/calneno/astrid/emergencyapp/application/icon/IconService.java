/*
 * Downloads icons for configuration elements into the app's files directory, records them in an
 * icon repository and serves them when HTML text is rendered. The constructor purges expired icons
 * at once, so later lookups see only icons that are still valid or have no parseable end date.
 * getImages skips elements whose icon URI is already stored, fetches each of the rest through
 * getIcon, and stores each resulting Icon as it is emitted. The image getter and getIconForPath
 * look icons up by their source URI, which is the same key getIcon records. getDefaultIcon instead
 * resolves a drawable bundled with the app by name.
 */
package com.calneno.astrid.emergencyapp.application.icon;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.domain.ConfigurationElement;
import com.calneno.astrid.emergencyapp.domain.Icon;
import com.calneno.astrid.emergencyapp.domain.IconRepository;
import com.calneno.astrid.emergencyapp.infrastructure.rest.icon.IconResource;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public class IconService {
    private static final String TAG = "IconService";

    private Context context;
    private IconResource iconResource;
    private IconRepository iconRepository;

    /**
     * Html calls this once for each img source. The source string is used as the repository key,
     * and the stored icon is drawn as a square whose side comes from a dimension resource.
     */
    private Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override public Drawable getDrawable(String source) {
            int iconSize = getIconSize();
            Icon iconForPath = getIconForPath(source);
            Drawable drawable = iconForPath.getDrawable(context, iconSize);
            // Html draws drawables by their bounds, so without this the image would take up no
            // space.
            drawable.setBounds(0, 0, iconSize, iconSize);
            return drawable;
        }
    };

    public IconService(Context context, IconResource iconResource, IconRepository iconRepository) {
        this.context = context;
        this.iconResource = iconResource;
        this.iconRepository = iconRepository;
        // Runs before the service is handed out, so expired files are removed before any getImages
        // call or lookup.
        cleanRepository();
    }

    public Html.ImageGetter imageGetter() {
        return imageGetter;
    }

    /**
     * Emits only icons that were newly downloaded. An error from any single getIcon, such as an
     * element with an empty URI, ends the whole stream for all remaining elements, because flatMap
     * passes inner errors on.
     */
    public Observable<Icon> getImages(List<? extends ConfigurationElement> elements) {
        return Observable.from(elements)
                .filter(new Func1<ConfigurationElement, Boolean>() {
                    @Override
                    public Boolean call(ConfigurationElement configurationElement) {
                        return !iconRepository.hasIcon(configurationElement.getIconURI());
                    }
                })
                .flatMap(new Func1<ConfigurationElement, Observable<Icon>>() {
                    @Override
                    public Observable<Icon> call(ConfigurationElement configurationElement) {
                        return getIcon(configurationElement);
                    }
                })
                .doOnNext(new Action1<Icon>() {
                    @Override
                    public void call(Icon icon) {
                        // Storing each icon as it arrives means a later getImages call filters the
                        // same URI out and does not download it again.
                        iconRepository.addIcon(icon);
                    }
                });
    }

    /**
     * Removes an icon only when its end date parses and lies in the past. A null or empty date, or
     * one that does not match the pattern (for example, one without the 'T' time part), leaves the
     * icon in place.
     */
    public void cleanRepository() {
        for (Icon icon : iconRepository.getIcons()) {
            String validToDate = icon.getValidToDate();
            if (validToDate != null && validToDate.length() > 0) {


                DateTime dateTime = null;
                try {
                    // A parse failure is swallowed here and leaves dateTime null, so the check
                    // below does not delete the icon.
                    try {
                        dateTime = DateTime.parse(validToDate, DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss"));
                    } catch (Exception ignored) {

                    }

                    if (dateTime != null && dateTime.isBeforeNow()) {
                        deleteIcon(icon);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    /**
     * The repository entry is removed only when the file was actually deleted. If the file is
     * already missing, delete() returns false, the entry stays, and the next cleanRepository call
     * tries again.
     */
    protected void deleteIcon(Icon icon) {
        String iconPath = icon.getLocalPath();
        File fileToDelete = new File(iconPath);
        boolean iconDeleted = fileToDelete.delete();
        if (iconDeleted) {
            iconRepository.removeIcon(icon);
        }
    }

    /**
     * I/O problems and missing URIs are returned as error observables instead of being thrown, so
     * callers only need to handle onError.
     */
    public Observable<Icon> getIcon(final ConfigurationElement configurationElement) {
        try {
            final String sourcePath = configurationElement.getIconURI();
            // The path is chosen before the empty-URI check, so an IOException from
            // getCanonicalPath is reported even when the URI is empty.
            final String destinationPath = getNewValidDestinationPath();
            if (sourcePath == null || sourcePath.length() == 0) {
                return Observable.error(new Exception("Empty ICON URL. Using Default icon"));
            }

            return iconResource.getRemoteImage(sourcePath, destinationPath)
                    .map(new Func1<String, Icon>() {
                        @Override
                        public Icon call(String ignored) {
                            // The string emitted by the download is ignored. The Icon is keyed by
                            // the source URI, points at the chosen local file and copies the
                            // element's validity dates, which cleanRepository later reads.
                            return new Icon(sourcePath, destinationPath, configurationElement.getValidFromDate(), configurationElement.getValidToDate());
                        }
                    });
        } catch (IOException e) {
            return Observable.error(e);
        }
    }

    /**
     * Builds the path as canonical files-dir path + separator + millis + random 0..9999 + ".png".
     * For example, "/x/files" with millis 1234 and random 56 gives "/x/files/123456.png".
     */
    private String getNewValidDestinationPath() throws IOException {
        File destinationFolder = context.getFilesDir();

        int number = new Random().nextInt(10000);
        String randomNumberString = Integer.toString(number);

        long timeStamp = System.currentTimeMillis();
        String timeStampString = "" + timeStamp;

        // getCanonicalPath may throw an IOException, which getIcon turns into an error observable.
        String path = destinationFolder.getCanonicalPath() + File.separator;
        String pathWithTimeStamp = path.concat(timeStampString);
        String pathWithTimeStampAndRandom = pathWithTimeStamp.concat(randomNumberString);

        return pathWithTimeStampAndRandom.concat(".png");
    }


    /**
     * The key is the remote icon URI, not a local file path. The result is whatever the repository
     * holds for that URI.
     */
    public Icon getIconForPath(String iconUrl) {
        return iconRepository.getIconForPath(iconUrl);
    }

    /**
     * Every "local_id_" occurrence is removed and the rest is used as a drawable name in this
     * app's package, so "local_id_phone" looks up R.drawable.phone. getIdentifier returns 0 when
     * there is no such drawable, and this method then returns null.
     */
    public Drawable getDefaultIcon(String iconURI) {
        iconURI = iconURI.replace("local_id_", "");
        int resourceId = context.getResources().getIdentifier(iconURI, "drawable", context.getPackageName());
        if (resourceId != 0) {
            return context.getResources().getDrawable(resourceId);
        }
        return null;
    }

    private int getIconSize() {
        // getDimension gives pixels as a float, and the cast drops the fractional part.
        return (int) context.getResources().getDimension(R.dimen.edit_chat_icon_size);
    }
}
