/*
 * Binds a DrawerMenuItem to a recycled row view: it sets the text for element, sign-in, settings
 * and test rows, and routes clicks to the activity's onDrawerItemSelected. An element row is
 * highlighted when the shared Selector holds its element. A sign-in row also listens for
 * isSignedIn changes and switches its text between sign in and sign out on the UI thread.
 */
package com.adobe.ayv.collectionview.drawer;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.adobe.ayv.R;
import com.adobe.ayv.auth.AuthenticationModel;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.signal.Signal;

import java.util.List;

public class DrawerItemHolder extends RecyclerView.ViewHolder {
    private Selector<CollectionElement> _selector;
    private CollectionActivity _activity;
    private DrawerMenuItem _menuItem;
    /**
     * Tracks the last background applied, so select and deselect skip repeated setBackgroundColor
     * calls; the value carries over when the holder is rebound.
     */
    private boolean _isSelected = false;
    private Runnable _navTo;

    public DrawerItemHolder(View itemView, Selector<CollectionElement> selector, CollectionActivity activity) {
        super(itemView);
        _selector = selector;
        _activity = activity;
    }

    public void bindMenuItem(final DrawerMenuItem menuItem) {

        _menuItem = menuItem;
        // Reads the _menuItem field when it runs, so it navigates to whichever item is bound at
        // that moment.
        _navTo = new Runnable() {
            @Override
            public void run() {
                _activity.onDrawerItemSelected(_menuItem);
            }
        };

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting defers the activity callback until after the current click dispatch has
                // finished.
                itemView.post(_navTo);
            }
        });

        switch(menuItem.type) {
            case COLLECTION_ELEMENT:
                // A null element leaves the text and highlight from the previous bind.
                CollectionElement element = (CollectionElement) menuItem.extra;
                if(element != null) {
                    ((TextView)itemView).setText(getContentElementText(element.getContentElement()));
                    if (_selector.isSelected(element)) {
                        select();
                    } else {
                        deselect();
                    }
                }
                break;
            case SIGN_IN:
                AuthenticationModel authModel = (AuthenticationModel) menuItem.extra;
                if(authModel.isSignedIn()){
                    ((TextView)itemView).setText(itemView.getResources().getText(R.string.sign_out));
                }else{
                    ((TextView)itemView).setText(itemView.getResources().getText(R.string.sign_in));
                }
                // Lets later sign-in changes update the text without waiting for a rebind.
                authModel.getChangedSignal().add(_authchangeSignal);
                // Clears any highlight left over from a recycled holder that last showed a
                // selected element.
                deselect();
                break;
            case SETTINGS:
                ((TextView)itemView).setText(itemView.getResources().getText(R.string.settings));
                deselect();
                break;
            case TEST_ACTIVITY:
                ((TextView)itemView).setText("Test Activity");
                deselect();
                break;
            default:
                break;
        }
    }

    /**
     * Tries the short title, then the title, then a default label by content type. For example, an
     * empty short title and a title of "News" give "News"; other content types with no titles give
     * "".
     */
    private String getContentElementText(ContentElement content) {
        String title = "";

        if(content.getShortTitle() != null && !content.getShortTitle().isEmpty()) {
            title = content.getShortTitle();
        } else if(content.getTitle() != null && !content.getTitle().isEmpty()) {
            title = content.getTitle();
        }else if(content instanceof Article){
            title = itemView.getResources().getText(R.string.drawer_menu_article_default_label).toString();
        }else if(content instanceof Collection){
            title = itemView.getResources().getText(R.string.drawer_menu_group_default_label).toString();
        }

        return title;
    }

    /**
     * select and deselect act only on a change of state, so binding the same state again does no
     * view work.
     */
    public void select() {
        if(!_isSelected) {
            _isSelected = true;
            itemView.setBackgroundColor(itemView.getResources().getColor(R.color.drawer_selected));
        }
    }

    public void deselect() {
        if(_isSelected) {
            _isSelected = false;
            int color = itemView.getResources().getColor(R.color.drawer_text);
            itemView.setBackgroundColor(color);
        }
    }

    Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authchangeSignal = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
            for(PropertyChange<AuthenticationModel> change : data) {
                if(change.getPropertyName().equals("isSignedIn")) {
                    // The holder may have been rebound to another row since it registered, so the
                    // current item type is checked.
                    if(_menuItem.type.equals(DrawerMenuItem.ItemType.SIGN_IN)) {
                        // The text change is posted so it runs on the UI thread, whichever thread
                        // dispatched the signal.
                        final boolean signedIn = (Boolean) change.getNewValue();
                        itemView.post(new Runnable() {
                            @Override
                            public void run() {
                                if(signedIn){
                                    ((TextView)itemView).setText(itemView.getContext().getResources().getText(R.string.sign_out));
                                }else{
                                    ((TextView)itemView).setText(itemView.getContext().getResources().getText(R.string.sign_in));
                                }
                            }
                        });
                    }
                }
            }

        }
    };
}
