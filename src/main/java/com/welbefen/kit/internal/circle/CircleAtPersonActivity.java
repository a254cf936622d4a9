/*
 * An Android screen that lets the user pick members of the group passed in its intent to
 * @-mention, and returns them to the caller. Members load in pages as the list is scrolled to its
 * end, and typing runs a debounced server search that temporarily replaces the member list. An
 * optional first row stands for the whole group and returns at once. Picked people are kept in an
 * ordered map and shown as removable avatar chips in a horizontal strip. The finish button
 * converts them to WBPersonPO objects inside a ContactsResult under "result_for_choice".
 */
package com.welbefen.kit.internal.circle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.core.concurrent.ThreadPoolManager;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.circle.adapter.CircleAtPersonAdapter;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactOption;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.service.ContactService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The three row sources (option row, paged members, latest search results) stay separate;
 * prepareViewData copies one set into allData, the list the adapter shows.
 */
@SuppressLint("UseSparseArrays")
public class CircleAtPersonActivity extends BaseActivity
{
    /**
     * Intent extra key for the serializable GroupPO whose members are listed; without it the group
     * id stays -1 and no "@ current group" row is built.
     */
    public static final String GROUP_DATA_KEY = "group_object";

    /**
     * Number of rows requested per search; search results arrive in one request and are not paged.
     */
    private static final int SEARCH_LIMIT = 30;

    /**
     * Page size for member loading; a page that comes back with exactly this many rows is taken to
     * mean more may follow.
     */
    private static final int PAGE_SIZE = 15;

    /**
     * Picked people keyed by person id; LinkedHashMap keeps insertion order, so the returned list
     * follows the order in which people were picked.
     */
    private Map<Integer, ContactPeople> selectedPersons = new LinkedHashMap<Integer, ContactPeople>();

    /**
     * Chip view for each picked person, keyed by the person id as a string, so a chip can be taken
     * out of the strip.
     */
    private Map<String, View> selectedViews = new HashMap<String, View>();

    /**
     * The list object given to the adapter; it is cleared and refilled rather than replaced, and
     * click positions index straight into it.
     */
    private List<IContact> allData = new ArrayList<IContact>();

    /**
     * Holds at most the one OPTION_AT row built in initOptionData.
     */
    private List<ContactOption> optionData = new ArrayList<ContactOption>();

    /**
     * Member rows gathered page by page; its size decides which page getPages asks for next.
     */
    private List<IContact> groupPersonData = new ArrayList<IContact>();

    /**
     * Rows of the current search; cleared each time a search request starts.
     */
    private List<IContact> searchData = new ArrayList<IContact>();

    private ListView listView = null;

    private EditText searchView = null;

    private ImageButton leftbutton = null;

    private Button address_select_finish_btn = null;

    private ImageView removeIcon = null;

    private ImageView nodata = null;

    private ProgressBar firstloading = null;

    private LinearLayout contact_select_layout = null;

    private LinearLayout address_selectd_avatar = null;

    private HorizontalScrollView address_selectd_scroll = null;

    private ImageButton select_all_btn;

    private ImageView selecedPlaceHolderIcon;

    /**
     * 0 is the value of RESULT_CANCELED; it becomes RESULT_OK just before a result is sent.
     */
    private int resultCode = 0;

    private Intent resultIntent = new Intent();

    private ContactService service = null;

    private CircleAtPersonAdapter adapter = null;

    private GroupPO currentGroup = null;

    /**
     * Stays -1 when no group arrives in the intent; passed unchanged to both service calls.
     */
    private int currentGroupID = -1;

    /**
     * Set when a page comes back full; the scroll listener clears it as soon as it starts the next
     * load, so another load waits until that callback sets it again.
     */
    private boolean isNeedContinueLoad = false;

    /**
     * True while search rows are shown: set when a search request starts and cleared when the text
     * is emptied; it blocks paging and makes late search or page callbacks be ignored.
     */
    private boolean isSearching = false;

    /**
     * One-shot guard so repeated taps on the finish button send at most one result.
     */
    private boolean isSelectBtnEnable = true;

    private Handler searchHandler = null; // 延迟执行搜索

    /**
     * Time of the previous non-empty keystroke, used to debounce searches.
     */
    private long searchTimestamp = 0l;

    private int searchSeq = 0; // id of the latest search sent

    /**
     * Checked before the immediate list restore when the text becomes blank; set back to true
     * after every text change.
     */
    private boolean isNeedPerformSearch = true;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Must run before setContentView, which happens inside initView.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        // Runs before initData because the option row and both service calls read currentGroup and
        // currentGroupID.
        handleIntentData();
        initView();
        service = new ContactService();
        adapter = new CircleAtPersonAdapter( this, allData );
        View footerView = LayoutInflater.from( this ).inflate( R.layout.mx_list_divider_footer, null );
        // The footer makes the list count allData.size() + 1, which the click and scroll checks
        // allow for; it is added before setAdapter, as older platform versions require.
        listView.addFooterView( footerView );
        listView.setAdapter( adapter );
        // Needs service and adapter to exist, since the load callback and prepareViewData use
        // both.
        initData();
        addListClickListener();
    }

    private void addListClickListener()
    {
        listView.setLongClickable( false );

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id )
            {
                // 点击的是列表底部的分隔项
                if( position == allData.size() ) return;

                IContact contact = allData.get( position );
                // Only OPTION_AT and PEOPLE rows react; other row types ignore the click.
                switch( contact.getContactType() )
                {
                    // The "@ current group" row returns a single WBPersonPO that carries only the
                    // group's name, and closes at once with RESULT_OK.
                    case OPTION_AT :
                        List<WBPersonPO> data = new ArrayList<WBPersonPO>();
                        WBPersonPO personPo = new WBPersonPO();
                        personPo.setName( currentGroup.getName() );
                        data.add( personPo );
                        ContactsResult contactResult = new ContactsResult();
                        contactResult.setPersonResult( data );
                        resultIntent.putExtra( "result_for_choice", contactResult );
                        resultCode = RESULT_OK;
                        setResult( resultCode, resultIntent );
                        finish();
                        break;
                    case PEOPLE :
                        // 多选
                        ContactPeople people = ( ContactPeople )contact;
                        // The check mark lives on the row object itself, so the adapter shows it
                        // after notifyDataSetChanged.
                        boolean previous = people.isChecked();
                        people.setChecked( !previous );
                        handleSelectedView( !previous, people );
                        // After a single toggle the select-all image is recomputed from the new
                        // selection count.
                        updateSelectAllButton();
                        adapter.notifyDataSetChanged();
                        break;
                }
            }
        };
        listView.setOnItemClickListener( itemClickListener );

        AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
        {

            @Override
            public void onScrollStateChanged( AbsListView view, int scrollState )
            {
                // Any scroll the user starts hides the keyboard so more of the list is visible.
                if( scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING )
                {
                    WBSysUtils.hideSoftInput( view.getContext(), searchView );
                }
                if( scrollState == SCROLL_STATE_IDLE )
                {
                    // With the footer the last position is the footer itself; for example 15 rows
                    // give a count of 16, so the next page loads once position 15 is visible and
                    // the list stops.
                    if( listView.getLastVisiblePosition() == ( listView.getCount() - 1 ) )
                    {
                        if( isNeedContinueLoad && ( !isSearching ) )
                        {
                            continueLoadData();
                            // Cleared right after the request is sent, so further idle scroll
                            // events at the bottom do not start a second request for the same
                            // page.
                            isNeedContinueLoad = false;
                        }
                    }
                }
            }

            @Override
            public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount )
            {

            }

        };
        listView.setOnScrollListener( scrollListener );
    }

    private void handleIntentData()
    {
        // The extra may be absent, so the group id is only read when a group came in.
        currentGroup = ( GroupPO )getIntent().getSerializableExtra( GROUP_DATA_KEY );
        if( currentGroup != null )
        {
            currentGroupID = currentGroup.getId();
        }
    }

    private void initView()
    {
        setContentView( R.layout.mx_circle_at_people );

        nodata = ( ImageView )findViewById( R.id.nodata );
        firstloading = ( ProgressBar )findViewById( R.id.firstloading );
        listView = ( ListView )findViewById( R.id.contact_list );
        contact_select_layout = ( LinearLayout )findViewById( R.id.contact_select_layout );
        address_selectd_avatar = ( LinearLayout )findViewById( R.id.address_selectd_avatar );
        selecedPlaceHolderIcon = ( ImageView )findViewById( R.id.seleced_place_holder_icon );
        address_selectd_scroll = ( HorizontalScrollView )findViewById( R.id.address_selectd_scroll );
        searchView = ( EditText )findViewById( R.id.searchName );
        // The separate search button is hidden because searching starts from typing alone.
        findViewById( R.id.mx_search_btn ).setVisibility( View.GONE );

        select_all_btn = ( ImageButton )findViewById( R.id.select_all_btn );

        searchView.addTextChangedListener( new TextWatcher()
        {

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count )
            {
                // Any text change drops the current selection, because the selection belongs to
                // row objects that the coming list change will replace.
                resetSelectPeople();
                // Blank text ends search mode and restores the member list.
                if( s.toString().trim().length() == 0 )
                {
                    removeIcon.setVisibility( View.GONE );

                    isSearching = false;
                    // A pending delayed search is cancelled so an old query cannot replace the
                    // restored list afterwards.
                    searchHandler.removeMessages( 0 );

                    if( isNeedPerformSearch )
                    {
                        // Sent with no delay; handleMessage sees a blank key and rebuilds the list
                        // from the option and member rows.
                        Message message = searchHandler.obtainMessage( 0, s.toString() );
                        searchHandler.sendMessage( message );
                    }
                }
                else
                {
                    removeIcon.setVisibility( View.VISIBLE );

                    // Debounce: a keystroke within 500 ms of the previous one cancels the pending
                    // search, so only the last query after a pause runs; keys at t=0 and t=300
                    // leave just the message due at t=800.
                    long now = System.currentTimeMillis();
                    if( ( now - searchTimestamp ) < 500l )
                    {
                        searchHandler.removeMessages( 0 ); // 防抖动
                    }
                    searchTimestamp = now;
                    Message message = searchHandler.obtainMessage( 0, s.toString() ); // 防抖动
                    searchHandler.sendMessageDelayed( message, 500 );

                }

                isNeedPerformSearch = true;
            }

            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after )
            {

            }

            @Override
            public void afterTextChanged( Editable s )
            {

            }
        } );

        // The text watcher above uses removeIcon and searchHandler, so both must be assigned
        // before the first text change.
        removeIcon = ( ImageView )findViewById( R.id.remove_icon );
        removeIcon.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Setting empty text runs the watcher's blank path, which restores the member
                // list.
                searchView.setText( "" );
                isSearching = false;
                nodata.setVisibility( View.GONE );
            }
        } );

        // Created on the main thread, so messages are handled there; every search message uses
        // what = 0, which is why removeMessages(0) cancels them.
        searchHandler = new Handler()
        {
            @Override
            public void handleMessage( Message msg )
            {
                String key = ( String )msg.obj;
                // A blank key means "show the member list again" rather than a search.
                if( key == null || key.trim().length() == 0 )
                {
                    prepareViewData( false );
                }
                else
                {
                    // The pool task only posts back to the UI thread, so the flags, lists and
                    // views below are all touched on the main thread.
                    ThreadPoolManager.getGlobalThreadPool().submit( new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                runOnUiThread( new Runnable()
                                {
                                    public void run()
                                    {
                                        isSearching = true;
                                        // Each request gets a new sequence number, which success
                                        // compares against the latest one.
                                        final int seq = ++searchSeq;
                                        searchData.clear();
                                        firstloading.setVisibility( View.VISIBLE );
                                        // The query is read from the field when the request is
                                        // sent, not taken from the message key.
                                        service.searchGroupPeopleData( currentGroupID, SEARCH_LIMIT, searchView
                                                .getText()
                                                .toString()
                                                .trim(), new WBViewCallBack( CircleAtPersonActivity.this )
                                        {
                                            @Override
                                            public void success( Object obj )
                                            {
                                                firstloading.setVisibility( View.GONE );
                                                // Results are dropped if the text was cleared
                                                // meanwhile or a newer search has started; the
                                                // loading bar is hidden either way.
                                                if( !isSearching || seq != searchSeq ) return;
                                                List<IContact> datas = ( List<IContact> )obj;
                                                if( datas != null && !datas.isEmpty() )
                                                {
                                                    searchData.addAll( datas );
                                                }
                                                if( searchData.isEmpty() )
                                                {
                                                    nodata.setVisibility( View.VISIBLE );
                                                }
                                                else
                                                {
                                                    nodata.setVisibility( View.GONE );
                                                }
                                                prepareViewData( true );
                                            }

                                            @Override
                                            public void failure( MXError error )
                                            {
                                                // On failure the rows shown before the search stay
                                                // in place.
                                                super.failure( error );
                                                firstloading.setVisibility( View.GONE );
                                            }
                                        } );
                                    }
                                } );
                            }
                            catch( Exception e )
                            {
                                MXLog.e( "mx_app_warning", e );
                            }
                        }
                    } );
                }
            }
        };

        initSystemTitle();
    }

    private void initSystemTitle()
    {
        TextView mTitle = ( TextView )this.findViewById( R.id.title );
        mTitle.setText( R.string.mx_conversation_at_person );
        leftbutton = ( ImageButton )this.findViewById( R.id.title_left_button );
        leftbutton.setOnClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View arg0 )
            {
                // The title back button behaves the same as the hardware back key.
                handleBackKey();
            }
        } );

        address_select_finish_btn = ( Button )this.findViewById( R.id.address_select_finish_btn );
        refreshContactSelectedButton();
        address_select_finish_btn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // The flag is cleared on the first tap, so later taps do nothing even when this
                // one sends no result.
                if( isSelectBtnEnable )
                {
                    isSelectBtnEnable = false;
                    if( !selectedPersons.isEmpty() )
                    {
                        resultCode = RESULT_OK;
                        sendMultiResult( selectedPersons );
                    }
                }
            }
        } );

        select_all_btn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                handleSelectAllEvent();
            }
        } );
    }

    // 处理全选事件
    private void handleSelectAllEvent()
    {
        // Compares the selection count with the number of PEOPLE rows now shown; with 5 people
        // shown, 5 selected clears them all, while 3 selected marks all 5.
        ArrayList<ContactPeople> results = filterPeople( allData );
        if( selectedPersons.size() == results.size() )
        {
            select_all_btn.setImageResource( R.drawable.mx_contact_select_all );
            for( ContactPeople people : results )
            {
                people.setChecked( false );
                handleSelectedView( false, people );
            }
        }
        else
        {
            select_all_btn.setImageResource( R.drawable.mx_contact_cancel_select_all );
            for( ContactPeople people : results )
            {
                people.setChecked( true );
                handleSelectedView( true, people );
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps only PEOPLE rows, so the OPTION_AT row never counts toward select-all.
     */
    private ArrayList<ContactPeople> filterPeople( List<IContact> data )
    {
        ArrayList<ContactPeople> results = new ArrayList<ContactPeople>();
        for( IContact contact : data )
        {
            if( contact.getContactType() == IContact.ContactType.PEOPLE )
            {
                results.add( ( ContactPeople )contact );
            }
        }
        return results;
    }

    private void updateSelectAllButton()
    {
        // The select-all button is hidden while the list has no rows at all.
        if( allData.size() != 0 )
        {
            select_all_btn.setVisibility( View.VISIBLE );
            if( selectedPersons.size() == ( filterPeople( allData ).size() ) )
            {
                select_all_btn.setImageResource( R.drawable.mx_contact_cancel_select_all );
            }
            else
            {
                select_all_btn.setImageResource( R.drawable.mx_contact_select_all );
            }
        }
        else
        {
            select_all_btn.setVisibility( View.GONE );
        }
    }

    /**
     * Adding builds a chip with avatar and name, appends it to the strip and records it in both
     * maps; removing deletes the map entry and takes the chip out of the strip.
     */
    private void handleSelectedView( boolean add, final ContactPeople people )
    {
        if( add )
        {
            LinearLayout recipientLayout = ( LinearLayout )View.inflate( CircleAtPersonActivity.this,
                    R.layout.mx_contact_list_selected_item, null );
            ImageView user_avatar = ( ImageView )recipientLayout.findViewById( R.id.seleced_avatar );
            TextView user_name = ( TextView )recipientLayout.findViewById( R.id.seleced_name );
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT );

            // The first chip gets no left margin and later ones get 10 px on both sides, so chips
            // are spaced apart but the strip starts flush.
            if( selectedPersons.size() > 0 )
            {
                layoutParams.setMargins( 10, 0, 10, 0 );
            }
            else
            {
                layoutParams.setMargins( 0, 0, 10, 0 );

            }

            recipientLayout.setLayoutParams( layoutParams );

            ImageLoader.getInstance().displayImage( people.getAvatar_url(), user_avatar,
                    MXKit.getInstance().getAvatarDisplayImageOptions() );
            user_name.setText( people.getPerson_name() );

            // The index is the selection count before the put below, so the chip goes after the
            // existing ones.
            address_selectd_avatar.addView( recipientLayout, selectedPersons.size() );
            // Tapping a chip removes that person from the selection.
            recipientLayout.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    handleSelectedView( false, people );
                }
            } );
            selectedPersons.put( people.getPerson_id(), people );
            selectedViews.put( String.valueOf( people.getPerson_id() ), recipientLayout );

            scrollToEnd();
        }
        else
        {
            selectedPersons.remove( people.getPerson_id() );
            View view = selectedViews.get( String.valueOf( people.getPerson_id() ) );
            if( view != null )
            {
                address_selectd_avatar.removeView( view );
                selectedViews.remove( view );
            }
        }

        // The keyboard is hidden after every selection change.
        if( getCurrentFocus() != null )
        {
            InputMethodManager inputMethodManager = ( InputMethodManager )getSystemService( Context.INPUT_METHOD_SERVICE );
            inputMethodManager.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), 0 );
        }

        refreshContactSelectedButton();
    }

    private void scrollToEnd()
    {

        // The 10 ms delay lets the strip measure the newly added chip before the scroll target is
        // computed.
        Handler h = new Handler();
        h.postDelayed( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Content width minus visible width; for example 600 - 480 gives 120, then 145
                    // after the extra 25, while content narrower than the view scrolls to 0.
                    int scrollOffset = address_selectd_avatar.getMeasuredWidth()
                            - address_selectd_scroll.getWidth();
                    if( scrollOffset < 0 )
                    {
                        scrollOffset = 0;
                    }
                    else if( scrollOffset > 0 )
                    {
                        scrollOffset = scrollOffset + 25;
                    }
                    address_selectd_scroll.smoothScrollTo( scrollOffset, 0 );
                }
                catch( Exception e )
                {
                    MXLog.e( "mx_app_warning", e );
                }
            }
        }, 10l );
    }

    /**
     * The bottom bar is visible and the finish button enabled only while at least one person is
     * picked.
     */
    private void refreshContactSelectedButton()
    {
        int selectCount = selectedPersons.size();

        if( selectCount > 0 )
        {
            contact_select_layout.setVisibility( View.VISIBLE );
        }
        else
        {
            contact_select_layout.setVisibility( View.GONE );
        }

        // The button label is the string resource formatted with the selection count.
        address_select_finish_btn.setText( String.format( getString( R.string.mx_common_ok_number ),
                selectedPersons.size() ) );
        if( selectCount == 0 )
        {
            address_select_finish_btn.setEnabled( false );
        }
        else
        {
            address_select_finish_btn.setEnabled( true );
        }

    }

    /**
     * Options are built before members are requested, so the first prepareViewData already shows
     * the option row while members load.
     */
    private void initData()
    {
        nodata.setVisibility( View.GONE );
        initOptionData();
        initPersonData();
        prepareViewData( false );
    }

    private void initOptionData()
    {
        optionData.clear();
        boolean isShowGroupAllowAtAll = MXUIEngine.getInstance().getCircleManager().isShowGroupAllowAtAll();
        // The whole-group row appears only when a group was passed in and the circle manager
        // allows it.
        if( currentGroup != null && isShowGroupAllowAtAll )
        {
            ContactOption op = new ContactOption( IContact.ContactType.OPTION_AT );
            op.setName( "@" + getString( R.string.mx_at_current_group ) );
            // The group's avatar path is prefixed with the configured server host.
            op.setAvatarUrl( MXKit.getInstance().getKitConfiguration().getServerHost() + currentGroup.getAvatar_url() );
            optionData.add( op );
        }
    }

    private int getPages()
    {
        // Pages count from 1: 0 rows gives page 1, 15 rows page 2, 30 rows page 3.
        return ( groupPersonData.size() / PAGE_SIZE ) + 1;
    }

    private void initPersonData()
    {
        firstloading.setVisibility( View.VISIBLE );
        // Called once, while groupPersonData is still empty, so it asks for page 1.
        service.loadGroupPeopleData( currentGroupID, PAGE_SIZE, getPages(), new WBViewCallBack( this )
        {
            @Override
            public void success( Object obj )
            {
                firstloading.setVisibility( View.GONE );

                if( obj != null )
                {
                    List<IContact> datas = ( List<IContact> )obj;
                    if( datas != null && !datas.isEmpty() )
                    {
                        // The first page replaces any member rows rather than adding to them.
                        groupPersonData.clear();
                        groupPersonData.addAll( datas );
                        prepareViewData( false );
                        // Jumps back to the top once the first page is shown.
                        listView.setSelection( 0 );

                        // A full page of 15 suggests another page exists; a shorter one ends
                        // paging.
                        if( datas.size() == PAGE_SIZE )
                        {
                            isNeedContinueLoad = true;
                        }
                        else
                        {
                            isNeedContinueLoad = false;
                        }
                    }
                    else
                    {
                        prepareViewData( false );
                        isNeedContinueLoad = false;
                    }
                }
                else
                {
                    // A null result empties the member rows, leaving only the option row if there
                    // is one.
                    groupPersonData.clear();
                    prepareViewData( false );
                    isNeedContinueLoad = false;
                }
            }

            @Override
            public void failure( MXError error )
            {
                // A failed load stops paging until the activity is created again.
                isNeedContinueLoad = false;
                super.failure( error );
                firstloading.setVisibility( View.GONE );
            }
        } );
    }

    /**
     * Asks for the page after the rows already held, based on groupPersonData's size.
     */
    private synchronized void continueLoadData()
    {
        if( isSearching ) return;
        firstloading.setVisibility( View.VISIBLE );
        service.loadGroupPeopleData( currentGroupID, PAGE_SIZE, getPages(), new WBViewCallBack( this )
        {
            @Override
            public void success( Object obj )
            {
                firstloading.setVisibility( View.GONE );
                // If a search started while this page was loading, the page is discarded and
                // paging stops.
                if( obj == null || isSearching )
                {
                    isNeedContinueLoad = false;
                }
                else
                {
                    List<IContact> datas = ( List<IContact> )obj;

                    if( datas != null && !datas.isEmpty() )
                    {
                        // Later pages are appended after the rows already loaded.
                        groupPersonData.addAll( datas );
                        prepareViewData( false );
                        if( datas.size() == PAGE_SIZE )
                        {
                            isNeedContinueLoad = true;
                        }
                        else
                        {
                            isNeedContinueLoad = false;
                        }
                    }
                    else
                    {
                        isNeedContinueLoad = false;
                    }
                }
            }

            @Override
            public void failure( MXError error )
            {
                isNeedContinueLoad = false;
                super.failure( error );
                firstloading.setVisibility( View.GONE );
            }
        } );
    }

    /**
     * Rebuilds allData from either the search rows or the option and member rows, then updates the
     * empty image, the select-all button and the adapter.
     */
    private void prepareViewData( boolean isSearch )
    {
        allData.clear();
        if( isSearch )
        {
            allData.addAll( searchData );
        }
        else
        {
            allData.addAll( optionData );
            allData.addAll( groupPersonData );
        }

        if( allData.isEmpty() )
        {
            nodata.setVisibility( View.VISIBLE );
        }
        else
        {
            nodata.setVisibility( View.GONE );
        }
        updateSelectAllButton();
        adapter.notifyDataSetChanged();
    }

    private void cloneContactToWBPerson( ContactPeople from, WBPersonPO target )
    {
        // Copies a contact row into the result type; the avatar comes from getAvatar_urlForDB and
        // the department id from getParentDeptID.
        target.setId( from.getPerson_id() );
        target.setName( from.getPerson_name() );
        target.setAvatar_url( from.getAvatar_urlForDB() );
        target.setPinyin( from.getPinyin() );
        target.setRole_code( from.getRole_code() );
        target.setShort_pinyin( from.getShort_pinyin() );
        target.setEmail( from.getEmail() );
        target.setLogin_name( from.getLogin_name() );
        target.setDept_id( from.getParentDeptID() );
        target.setDept_name( from.getDept_name() );
        target.setDept_code( from.getDept_code() );
    }

    private void sendMultiResult( Map<Integer, ContactPeople> selectedPersons )
    {
        List<WBPersonPO> selectedWBPersons = new ArrayList<WBPersonPO>();
        // The map's insertion order makes the result list follow the order in which people were
        // picked.
        Iterator<Map.Entry<Integer, ContactPeople>> selectedIterator = selectedPersons.entrySet().iterator();
        while( selectedIterator.hasNext() )
        {
            Map.Entry<Integer, ContactPeople> entry = selectedIterator.next();
            ContactPeople people = entry.getValue();
            WBPersonPO po = new WBPersonPO();
            cloneContactToWBPerson( people, po );
            selectedWBPersons.add( po );
        }

        ContactsResult contactResult = new ContactsResult();
        contactResult.setPersonResult( selectedWBPersons );
        resultIntent.putExtra( "result_for_choice", contactResult );
        // resultCode was set to RESULT_OK by the finish button before this call.
        setResult( resultCode, resultIntent );
        finish();
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        switch( keyCode )
        {
            case KeyEvent.KEYCODE_BACK :
                // Back is fully handled here, so the default back behavior does not run.
                return handleBackKey();
            default :
                return super.onKeyDown( keyCode, event );
        }
    }

    /**
     * Back first clears a non-empty search and only closes the screen when the text is already
     * blank; either way it reports the key as consumed.
     */
    private boolean handleBackKey()
    {
        resetSelectPeople();
        if( searchView.getText().toString() == null
                || "".equals( searchView.getText().toString().trim() ) )
        {
            finish();
        }
        else
        {
            searchView.setText( "" );
            nodata.setVisibility( View.GONE );
        }
        return true;
    }

    private void resetSelectPeople()
    {
        // The map, the chips and the check marks are reset here, and the finish button is
        // refreshed; the button image is reset too so it reads "select all" again.
        if( selectedPersons.size() == 0 ) return;

        select_all_btn.setImageResource( R.drawable.mx_contact_select_all );

        selectedPersons.clear();
        for( View view : selectedViews.values() )
        {
            address_selectd_avatar.removeView( view );
        }
        selectedViews.clear();
        // Only rows in the current list are unchecked; rows that are not shown keep their flags.
        for( IContact contact : allData )
        {
            if( contact instanceof ContactPeople )
            {
                ( ( ContactPeople )contact ).setChecked( false );
            }
        }

        adapter.notifyDataSetChanged();
        refreshContactSelectedButton();
    }

}
