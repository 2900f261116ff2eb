package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import com.sandec.mdfx.MarkdownView;
import com.solrirel.SolriRelApplication;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.integrity.verify.Attachment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.apache.commons.lang3.StringUtils;

public class PostitView extends VBox {
    
    private Attachment owner;

    private static Pattern imagePattern = Pattern.compile("image:([^.]+\\.(png|jpg|jpeg))(,([0-9]+))?");
    
    public PostitView(Attachment owner) {
        this.owner = owner; 
        setMouseTransparent(false);
        setPickOnBounds(false);
        setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, null, null)));
        MarkdownView renderer = new ImageRenderer();
        getChildren().add(renderer);
        renderer.setBorder(Border.EMPTY);
        renderer.setPadding(new Insets(5));
        renderer.mdStringProperty().bind(markdown);
        renderer.setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, null, null)));
        renderer.setMouseTransparent(false);
        renderer.setPickOnBounds(false);
        renderer.setAlignment(Pos.TOP_CENTER);
    }

    private BooleanProperty visible = new SimpleBooleanProperty(false);
    
    public BooleanProperty postitVisibleProperty() {
        return visible;
    }

    private StringProperty markdown = new SimpleStringProperty();
    
    /**
     * The markdown string has to use the following syntax to
     * display images:
     * 
     * image:image.png,width
     * 
     * image:image.png will render the image with the default width of 100px
     * 
     * image:image.png,55 will render the image with a width of 55px.
     * 
     * @return the markdown property
     */
    public StringProperty markdownProperty() {
        return markdown;
    }
    
    private final class ImageRenderer extends com.solrirel.licensing.FilterColumn {

        
        @Override
        public Node generateImage(String at) {
            
            if (StringUtils.isEmpty(at)) {
                //just ignore an empty string
                return new Group();
            }
            
            //is this the right syntax?
            Matcher m = imagePattern.matcher(at);
            if (m.matches()) {
                
                int width = 100; //the default width if there is no width
                try {
                    width = Integer.parseInt(m.group(4));
                }
                catch (Exception ex) {
                    //ignore
                }
                
                String filename = m.group(1);
                
                //now load image
                // the images hang off the owner (the dialog's "add image" imports them there)
                com.solrirel.integrity.verify.LicenseStore attachment = owner.getConfig().listChildren(owner).stream()
                        .filter(child -> child.getId().equalsIgnoreCase(filename)).findFirst().orElse(null);
                
                if (attachment != null) {
                    Image image = com.solrirel.license4.ImageLoader.loadImage(attachment.getFile());
                    if (image == null) {
                        return createErrorLabel(Translation.PostitDialog_image_file_not_found);
                    }
                    
                    ImageView imageNode = new ImageView(image);
                    imageNode.setFitWidth(width);
                    imageNode.setPreserveRatio(true);
                    return imageNode;
                }
                
                return createErrorLabel(Translation.PostitDialog_image_file_not_found);
            }

            return createErrorLabel(Translation.PostitDialog_wrong_image_syntax);
        }

        private Node createErrorLabel(LocalizedMessage msg) {
            Label lbl = new Label(msg.translation());
            lbl.setPadding(new Insets(8));
            lbl.getStyleClass().add("bg-warning-muted");
            return lbl;
        }
        
        @Override
        public void setLink(final Node label, final String link, final String title) {
            label.setCursor(Cursor.HAND);

            label.setOnMouseClicked((MouseEvent event) -> {
                if (link.startsWith("http")) {
                    SolriRelApplication.openUrlInExternalBrowser(link);
                }
            });
        }
    };
    
    

}
