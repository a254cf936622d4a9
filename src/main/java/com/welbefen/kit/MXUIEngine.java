/*
 * Gives the kit one shared holder for its UI feature managers, each created lazily by its getter
 * on first use and then reused. The first call to getChatManager also builds and registers a fixed
 * set of chat plugins, so they are registered once. switchNetwork passes a network change to every
 * manager that has been created so far, then to the app center controller, and optionally starts a
 * cloud-disk sync. Circle navigation is handed to a listener that the host app sets.
 */
package com.welbefen.kit;

import android.content.Context;

import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.pan.PanSyncHelp;
import com.welbefen.kit.ui.appcenter.AppCenterManager;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;
import com.welbefen.kit.ui.chat.ChatManager;
import com.welbefen.kit.ui.chat.ContactCardPlugin;
import com.welbefen.kit.ui.chat.ConversationTopicPlugin;
import com.welbefen.kit.ui.chat.HealthPlugin;
import com.welbefen.kit.ui.chat.MapLocationPlugin;
import com.welbefen.kit.ui.chat.OcuCardPlugin;
import com.welbefen.kit.ui.chat.RedPacketPlugin;
import com.welbefen.kit.ui.chat.ShareDocViewPlugin;
import com.welbefen.kit.ui.chat.VideoCallStatusPlugin;
import com.welbefen.kit.ui.circle.CircleManager;
import com.welbefen.kit.ui.contacts.ContactManager;
import com.welbefen.kit.ui.home.DiscoverManager;
import com.welbefen.kit.ui.news.common.NewsManager;
import com.welbefen.kit.ui.web.WebManager;

public class MXUIEngine {

    /**
     * Each manager field stays null until its getter runs; switchNetwork and switchCircleGroup
     * skip null fields, so a manager that was never requested gets no network switch.
     */
    private ChatManager chatManager = null;

    private CircleManager circleManager = null;

    private ContactManager contactManager = null;

    private WebManager webManager = null;

    private NewsManager newsManager = null;

    private DiscoverManager discoverManager = null;

    private AppCenterManager appCenterManager = null;

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static MXUIEngine instance;
    /**
     * Null until setViewSwitchListener is called; while it is null, switchToCircle does nothing.
     */
    private ViewSwitchListener viewSwitchListener;

    private MXUIEngine() {

    }

    /**
     * The first call creates the instance and every later call returns that same object.
     */
    public static MXUIEngine getInstance() {
        if (instance == null) {
            instance = new MXUIEngine();
        }
        return instance;
    }

    /**
     * Return ChatManager instance which encapsulates the interface of manipulating the recent conversations
     *
     * @return ChatManager instance
     */
    public ChatManager getChatManager() {
        // Plugins are built and added only inside this null check, so later calls return the same
        // manager without registering the plugins again.
        if (chatManager == null) {
            chatManager = new ChatManager();
            // Each plugin gets a display-name string resource, a string key, an IM-footer flag and
            // a drawable ID; the plugins given a drawable ID of 0 have no drawable resource set
            // here.
            ContactCardPlugin contact_card_plugin = new ContactCardPlugin();
            contact_card_plugin.setNameResStringID(R.string.mx_app_panel_item_contact_card);
            contact_card_plugin.setKey("contact_card");
            // Only the contact card and map location plugins are flagged to show in the IM footer;
            // every other plugin passes false.
            contact_card_plugin.setShowInIMFooter(true);
            contact_card_plugin.setDrawableResID(R.drawable.mx_icon_panel_contact_card);

            ConversationTopicPlugin conversation_topic_plugin = new ConversationTopicPlugin();
            conversation_topic_plugin.setNameResStringID(R.string.mx_app_panel_item_topic);
            conversation_topic_plugin.setKey("create_a_topic");
            conversation_topic_plugin.setShowInIMFooter(false);
            conversation_topic_plugin.setDrawableResID(R.drawable.mx_icon_panel_topic_normal);

            VideoCallStatusPlugin videoCallStatusPlugin = new VideoCallStatusPlugin();
            videoCallStatusPlugin.setNameResStringID(R.string.chat_video_status_name);
            videoCallStatusPlugin.setKey("chat_video_status");
            videoCallStatusPlugin.setShowInIMFooter(false);
            videoCallStatusPlugin.setDrawableResID(0);
            
            RedPacketPlugin redPacketPlugin = new RedPacketPlugin();
            redPacketPlugin.setNameResStringID(R.string.mx_app_panel_item_red_pocket);
            redPacketPlugin.setKey("red_packet");
            redPacketPlugin.setShowInIMFooter(false);
            redPacketPlugin.setDrawableResID(0);

            HealthPlugin healthPlugin = new HealthPlugin();
            healthPlugin.setNameResStringID(R.string.mx_app_panel_item_health_walking);
            healthPlugin.setKey("walking");
            healthPlugin.setShowInIMFooter(false);
            // The health plugin is the only one that also calls setParentViewEnable(false).
            healthPlugin.setParentViewEnable(false);
            healthPlugin.setDrawableResID(0);
            
            MapLocationPlugin mapLocationPlugin = new MapLocationPlugin();
            mapLocationPlugin.setNameResStringID(R.string.mx_map_location);
            mapLocationPlugin.setKey("mx_location");
            mapLocationPlugin.setShowInIMFooter(true);
            mapLocationPlugin.setDrawableResID(R.drawable.mx_location_icon);

            ShareDocViewPlugin shareDocViewPlugin = new ShareDocViewPlugin();
            shareDocViewPlugin.setNameResStringID(R.string.mx_app_panel_item_share_docs);
            shareDocViewPlugin.setKey("mx_doc_view");
            shareDocViewPlugin.setShowInIMFooter(false);
            shareDocViewPlugin.setDrawableResID(0);

            OcuCardPlugin ocuCardPlugin = new OcuCardPlugin();
            ocuCardPlugin.setNameResStringID(R.string.mx_service_contact);
            ocuCardPlugin.setKey("ocu_card");
            ocuCardPlugin.setShowInIMFooter(false);
            ocuCardPlugin.setDrawableResID(0);

            // Plugins are added in a different order from the one they were built in: the video
            // call status plugin is handed to ChatManager first and the map location plugin last.
            chatManager.addChatPlugin(videoCallStatusPlugin);
            chatManager.addChatPlugin(redPacketPlugin);
            chatManager.addChatPlugin(healthPlugin);
            chatManager.addChatPlugin(shareDocViewPlugin);
            chatManager.addChatPlugin(conversation_topic_plugin);
            chatManager.addChatPlugin(ocuCardPlugin);
            chatManager.addChatPlugin(contact_card_plugin);
            chatManager.addChatPlugin(mapLocationPlugin);


        }
        return chatManager;
    }

    /**
     * Return CircleManager instance which encapsulates the manipulate the circle
     *
     * @return CircleManager instance
     */
    public CircleManager getCircleManager() {
        if (circleManager == null) {
            circleManager = new CircleManager();
        }
        return circleManager;
    }

    /**
     * Return ContactManager instance which encapsulates the interface of
     * manipulating the groups, employees.
     *
     * @return ContactManager instance
     */
    public ContactManager getContactManager() {
        if (contactManager == null) {
            contactManager = new ContactManager();
        }
        return contactManager;
    }

    /**
     * switchNetwork never reaches this manager field; network changes go to the app center through
     * AppCenterController.getInstance() instead.
     */
    public AppCenterManager getAppCenterManager() {
        if (appCenterManager == null) {
            appCenterManager = new AppCenterManager();
        }
        return appCenterManager;
    }


    public WebManager getWebManager() {
        if (webManager == null) {
            webManager = new WebManager();
        }
        return webManager;
    }


    public NewsManager getNewsManager() {
        if (newsManager == null) {
            newsManager = new NewsManager();
        }
        return newsManager;
    }


    public DiscoverManager getDiscoverManager() {
        if (discoverManager == null) {
            discoverManager = new DiscoverManager();
        }
        return discoverManager;
    }

    public void setViewSwitchListener(ViewSwitchListener viewSwitchListener) {
        this.viewSwitchListener = viewSwitchListener;
    }

    /**
     * The call only goes through when the host has set a listener; otherwise the request is
     * dropped.
     */
    public void switchToCircle(Context context, int circle_id) {
        if (viewSwitchListener != null) {
            viewSwitchListener.switchToCircle(context, circle_id);
        }
    }

    /**
     * The unseen dispatch is sent with false first, then each manager that has been created gets
     * the new network_id, then the app center controller, and last the optional cloud-disk sync.
     */
    public void switchNetwork(Context context, int network_id) {
        WBSysUtils.sendDispatchUnseen(context, false);

        if (chatManager != null) {
            chatManager.switchNetwork(network_id);
        }
        if (circleManager != null) {
            circleManager.switchNetwork(network_id);
        }
        if (contactManager != null) {
            contactManager.switchNetwork(network_id);
        }
        if (webManager != null) {
            webManager.switchNetwork(network_id);
        }
        if (newsManager != null) {
            newsManager.switchNetwork(network_id);
        }
        if (discoverManager != null) {
            discoverManager.switchNetwork(network_id);
        }
        // Unlike the manager calls above, this one has no null check, because it goes through the
        // controller's own singleton rather than a field of this class.
        AppCenterController.getInstance().switchNetwork(context, network_id);

        // Cloud-disk data is synced again for the new network only when the save-to-cloud-disk
        // option is shown, using a WBViewCallBack bound to the same context.
        if (WBSysUtils.isDisplaySaveToCloudDiskOption(context)) {
            PanSyncHelp.getInstance().syncPanData(true, true, new WBViewCallBack(context));
        }
    }

    /**
     * The host app implements this to carry out circle navigation; the tag parameter receives
     * circle_id from switchToCircle.
     */
    public interface ViewSwitchListener {
        void switchToCircle(Context context, int tag);
    }

    /**
     * Ignored when the circle manager has not been created yet.
     */
    public void switchCircleGroup(int position) {
        if (circleManager != null) {
            circleManager.switchToGroup(position);
        }
    }

    public interface NetworkSwitchListener {
        public void switchNetwork(int network_id);
    }

}
