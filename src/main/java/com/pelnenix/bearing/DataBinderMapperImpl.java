/*
 * Maps Android layout resource ids and root-view tags to the generated binding classes for 34
 * layouts. A static table turns each R.layout id into an internal number from 1 to 34.
 * getDataBinder uses that number to pick a case, checks the root view's tag against the expected
 * "layout/<name>_0" string, and constructs the matching binding. getLayoutId goes the other way,
 * from a tag string back to the R.layout id, and that id can then be passed to getDataBinder. The
 * table is filled once by the static initializer before any method can run, and nothing changes it
 * afterwards.
 */
package com.pelnenix.bearing;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import com.pelnenix.bearing.databinding.AppointmentDetailRowAttendeesBindingImpl;
import com.pelnenix.bearing.databinding.AttendeeChipLayoutBindingImpl;
import com.pelnenix.bearing.databinding.AttendeePickerLayoutBindingImpl;
import com.pelnenix.bearing.databinding.AttendeesListItemBindingImpl;
import com.pelnenix.bearing.databinding.DialogEditCustomScheduleEventBindingImpl;
import com.pelnenix.bearing.databinding.EventCountdownLayoutBindingImpl;
import com.pelnenix.bearing.databinding.EventCountdownUnitBindingImpl;
import com.pelnenix.bearing.databinding.EventLockupLayoutBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardBaseBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardContactVerticalBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardFeaturedSponsorsItemBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardPersonBaseBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardScheduleActionBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardScheduleBaseBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardSimpleHorizontalListItemBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardSimpleTextActionContentBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardSimpleTextButtonContentBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardSimpleTextContentBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardSimpleVerticalListItemBindingImpl;
import com.pelnenix.bearing.databinding.InvitationsListItemBindingImpl;
import com.pelnenix.bearing.databinding.ListItemMyContactPendingContactBindingImpl;
import com.pelnenix.bearing.databinding.LoginPromptBindingImpl;
import com.pelnenix.bearing.databinding.MeListItemBindingImpl;
import com.pelnenix.bearing.databinding.MoreListItemBindingImpl;
import com.pelnenix.bearing.databinding.NaxGuideLayoutBindingImpl;
import com.pelnenix.bearing.databinding.QuickLinkItemBindingImpl;
import com.pelnenix.bearing.databinding.QuickLinksLayoutBindingImpl;
import com.pelnenix.bearing.databinding.SocialPostActivityBindingImpl;
import com.pelnenix.bearing.databinding.SocialPostPhotoFragmentBindingImpl;
import com.pelnenix.bearing.databinding.ViewAppointmentDetailMainSectionBindingImpl;
import com.pelnenix.bearing.databinding.ViewLaunchButtonBindingImpl;
import com.pelnenix.bearing.databinding.ViewMeHeaderBindingImpl;
import com.pelnenix.bearing.databinding.ViewPersonCarouselHorizontalBindingImpl;
import com.pelnenix.bearing.databinding.ViewPersonCarouselVerticalBindingImpl;

/**
 * Each override signals "not one of these layouts" by returning null or 0 rather than throwing, so
 * a caller can tell an unknown layout apart from a known layout whose view is badly tagged.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * Keyed by R.layout resource id, with the internal case number as the value. SparseIntArray.get
   * returns 0 for a missing key, which is why the internal numbers start at 1: a result of 0 means
   * the layout is not handled here. The capacity of 34 equals the number of puts below, so the
   * array never grows.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(34);

  static {
    // The order of these puts does not affect lookup. What matters is that each value equals the
    // case label in getDataBinder that builds the same layout's binding; here
    // guide_card_simple_text_button_content maps to 1 and case 1 constructs
    // GuideCardSimpleTextButtonContentBindingImpl. Putting the same key twice would keep only the
    // later value.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guide_card_simple_text_button_content, 1);
    // The numbers form an unbroken run from 1 to 34, one per layout. Adding a layout therefore
    // needs three matching edits: a put with the next free number, a case in getDataBinder with
    // that number, and a hash case in getLayoutId.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guide_card_simple_text_content, 2);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.event_lockup_layout, 3);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.event_countdown_layout, 4);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.appointment_detail_row_attendees, 5);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.attendee_picker_layout, 6);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_appointment_detail_main_section, 7);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guide_card_base, 8);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.quick_link_item, 9);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_me_header, 10);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.social_post_photo_fragment, 11);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.quick_links_layout, 12);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_person_carousel_vertical, 13);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guide_card_featured_sponsors_item, 14);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.event_countdown_unit, 15);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guide_card_contact_vertical, 16);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_person_carousel_horizontal, 17);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.more_list_item, 18);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.me_list_item, 19);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_launch_button, 20);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.social_post_activity, 21);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.invitations_list_item, 22);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guide_card_schedule_action, 23);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guide_card_simple_vertical_list_item, 24);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_edit_custom_schedule_event, 25);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guide_card_simple_text_action_content, 26);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.attendee_chip_layout, 27);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guide_card_schedule_base, 28);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guide_card_person_base, 29);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.attendees_list_item, 30);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.login_prompt, 31);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_my_contact_pending_contact, 32);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.guide_card_simple_horizontal_list_item, 33);
    // 34 is both the highest internal number and the initial capacity of the table.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.nax_guide_layout, 34);
  }

  /**
   * Resolves a binding in three steps. It translates layoutId through the table, verifies that the
   * view's tag names that same layout, then constructs the binding. Example:
   * R.layout.event_lockup_layout maps to 3, case 3 requires the tag
   * "layout/event_lockup_layout_0", and the method returns a new EventLockupLayoutBindingImpl.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // An unknown layoutId yields 0, skips the whole block below, and reaches the final return
    // null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is read only after the layout is known to be handled, so an untagged view from
      // some other layout gets null here rather than an exception.
      final Object tag = view.getTag();
      // For a handled layout, a missing tag is treated as a hard error rather than as "not mine".
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // The table values cover exactly 1 through 34, and each has a case, so any positive lookup
      // result lands in one of these cases.
      switch(localizedLayoutId) {
        case  1: {
          // The constant is the receiver of equals, so a tag of any type can be compared without a
          // cast. A non-String tag, or a tag naming a different layout or variant, fails the check
          // and falls through to the throw.
          if("layout/guide_card_simple_text_button_content_0".equals(tag)) {
            return new GuideCardSimpleTextButtonContentBindingImpl(component, view);
          }
          // The message adds the tag to the text through string concatenation, so it shows the
          // tag's toString value for whatever object was set on the view.
          throw new IllegalArgumentException("The tag for guide_card_simple_text_button_content is invalid. Received: " + tag);
        }
        case  2: {
          if("layout/guide_card_simple_text_content_0".equals(tag)) {
            return new GuideCardSimpleTextContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_simple_text_content is invalid. Received: " + tag);
        }
        case  3: {
          if("layout/event_lockup_layout_0".equals(tag)) {
            return new EventLockupLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for event_lockup_layout is invalid. Received: " + tag);
        }
        case  4: {
          if("layout/event_countdown_layout_0".equals(tag)) {
            return new EventCountdownLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for event_countdown_layout is invalid. Received: " + tag);
        }
        case  5: {
          if("layout/appointment_detail_row_attendees_0".equals(tag)) {
            return new AppointmentDetailRowAttendeesBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for appointment_detail_row_attendees is invalid. Received: " + tag);
        }
        case  6: {
          if("layout/attendee_picker_layout_0".equals(tag)) {
            return new AttendeePickerLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for attendee_picker_layout is invalid. Received: " + tag);
        }
        // Same pattern as every other case: the tag must be the layout name wrapped as
        // "layout/..._0", otherwise IllegalArgumentException.
        case  7: {
          if("layout/view_appointment_detail_main_section_0".equals(tag)) {
            return new ViewAppointmentDetailMainSectionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_appointment_detail_main_section is invalid. Received: " + tag);
        }
        case  8: {
          if("layout/guide_card_base_0".equals(tag)) {
            return new GuideCardBaseBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_base is invalid. Received: " + tag);
        }
        case  9: {
          if("layout/quick_link_item_0".equals(tag)) {
            return new QuickLinkItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for quick_link_item is invalid. Received: " + tag);
        }
        case  10: {
          if("layout/view_me_header_0".equals(tag)) {
            return new ViewMeHeaderBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_me_header is invalid. Received: " + tag);
        }
        case  11: {
          if("layout/social_post_photo_fragment_0".equals(tag)) {
            return new SocialPostPhotoFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for social_post_photo_fragment is invalid. Received: " + tag);
        }
        case  12: {
          if("layout/quick_links_layout_0".equals(tag)) {
            return new QuickLinksLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for quick_links_layout is invalid. Received: " + tag);
        }
        case  13: {
          if("layout/view_person_carousel_vertical_0".equals(tag)) {
            return new ViewPersonCarouselVerticalBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_person_carousel_vertical is invalid. Received: " + tag);
        }
        case  14: {
          if("layout/guide_card_featured_sponsors_item_0".equals(tag)) {
            return new GuideCardFeaturedSponsorsItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_featured_sponsors_item is invalid. Received: " + tag);
        }
        case  15: {
          if("layout/event_countdown_unit_0".equals(tag)) {
            return new EventCountdownUnitBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for event_countdown_unit is invalid. Received: " + tag);
        }
        case  16: {
          if("layout/guide_card_contact_vertical_0".equals(tag)) {
            return new GuideCardContactVerticalBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_contact_vertical is invalid. Received: " + tag);
        }
        case  17: {
          if("layout/view_person_carousel_horizontal_0".equals(tag)) {
            return new ViewPersonCarouselHorizontalBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_person_carousel_horizontal is invalid. Received: " + tag);
        }
        case  18: {
          if("layout/more_list_item_0".equals(tag)) {
            // The tag string checked in each case is the same string getLayoutId recognises for
            // that layout. For more_list_item, getLayoutId maps the tag to
            // R.layout.more_list_item, the table maps that to 18, and this case accepts the same
            // tag.
            return new MoreListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for more_list_item is invalid. Received: " + tag);
        }
        case  19: {
          if("layout/me_list_item_0".equals(tag)) {
            return new MeListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for me_list_item is invalid. Received: " + tag);
        }
        case  20: {
          if("layout/view_launch_button_0".equals(tag)) {
            return new ViewLaunchButtonBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_launch_button is invalid. Received: " + tag);
        }
        case  21: {
          if("layout/social_post_activity_0".equals(tag)) {
            return new SocialPostActivityBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for social_post_activity is invalid. Received: " + tag);
        }
        case  22: {
          if("layout/invitations_list_item_0".equals(tag)) {
            return new InvitationsListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for invitations_list_item is invalid. Received: " + tag);
        }
        case  23: {
          if("layout/guide_card_schedule_action_0".equals(tag)) {
            return new GuideCardScheduleActionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_schedule_action is invalid. Received: " + tag);
        }
        case  24: {
          if("layout/guide_card_simple_vertical_list_item_0".equals(tag)) {
            return new GuideCardSimpleVerticalListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_simple_vertical_list_item is invalid. Received: " + tag);
        }
        case  25: {
          if("layout/dialog_edit_custom_schedule_event_0".equals(tag)) {
            return new DialogEditCustomScheduleEventBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_edit_custom_schedule_event is invalid. Received: " + tag);
        }
        case  26: {
          if("layout/guide_card_simple_text_action_content_0".equals(tag)) {
            return new GuideCardSimpleTextActionContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_simple_text_action_content is invalid. Received: " + tag);
        }
        case  27: {
          if("layout/attendee_chip_layout_0".equals(tag)) {
            return new AttendeeChipLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for attendee_chip_layout is invalid. Received: " + tag);
        }
        case  28: {
          if("layout/guide_card_schedule_base_0".equals(tag)) {
            return new GuideCardScheduleBaseBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_schedule_base is invalid. Received: " + tag);
        }
        case  29: {
          if("layout/guide_card_person_base_0".equals(tag)) {
            return new GuideCardPersonBaseBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_person_base is invalid. Received: " + tag);
        }
        case  30: {
          if("layout/attendees_list_item_0".equals(tag)) {
            return new AttendeesListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for attendees_list_item is invalid. Received: " + tag);
        }
        case  31: {
          if("layout/login_prompt_0".equals(tag)) {
            // login_prompt is internal number 31. A call with R.layout.login_prompt and a view
            // tagged "layout/login_prompt_0" returns a LoginPromptBindingImpl bound to the given
            // component.
            return new LoginPromptBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for login_prompt is invalid. Received: " + tag);
        }
        case  32: {
          if("layout/list_item_my_contact_pending_contact_0".equals(tag)) {
            return new ListItemMyContactPendingContactBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for list_item_my_contact_pending_contact is invalid. Received: " + tag);
        }
        case  33: {
          if("layout/guide_card_simple_horizontal_list_item_0".equals(tag)) {
            return new GuideCardSimpleHorizontalListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_simple_horizontal_list_item is invalid. Received: " + tag);
        }
        case  34: {
          // The last case, 34, matches the final put in the static table.
          if("layout/nax_guide_layout_0".equals(tag)) {
            return new NaxGuideLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for nax_guide_layout is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when layoutId was not in the table. Every handled layout either returns a
    // binding or throws inside its case.
    return null;
  }

  /**
   * Overload for a layout given as several root views. It returns null for a null or empty array
   * before any lookup. For a handled layout it reads the tag only from views[0] and throws if that
   * tag is null. The switch has no cases, so every call that does not throw returns null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first root view's tag is examined. The remaining array elements are not read.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  /**
   * Reverse lookup from a tag string to its R.layout id, returning 0 for null or unrecognised
   * tags. Example: "layout/login_prompt_0" returns R.layout.login_prompt, which getDataBinder then
   * maps to 31.
   */
  @Override
  public int getLayoutId(String tag) {
    // Returns early because calling hashCode on a null tag would throw.
    if (tag == null) {
      return 0;
    }
    // String.hashCode is computed the same way on every JVM, so constant case labels can stand in
    // for the string contents. This lets the switch reach the right branch without comparing
    // against all 34 strings.
    final int code = tag.hashCode();
    // Each case pairs a hash with a full equals check. A different string that happens to share
    // the hash fails equals, hits break, and ends with 0. To add a tag, you need a new case
    // labelled with that exact string's hashCode.
    switch(code) {
      // The labels are sorted numerically, not by layout. Each label must be the hashCode of the
      // string compared inside its own case.
      case -2005176419: {
        if(tag.equals("layout/nax_guide_layout_0")) {
          return R.layout.nax_guide_layout;
        }
        break;
      }
      case -1996710230: {
        if(tag.equals("layout/event_lockup_layout_0")) {
          return R.layout.event_lockup_layout;
        }
        break;
      }
      case -1906893070: {
        if(tag.equals("layout/quick_link_item_0")) {
          return R.layout.quick_link_item;
        }
        break;
      }
      case -1880294159: {
        if(tag.equals("layout/view_person_carousel_vertical_0")) {
          return R.layout.view_person_carousel_vertical;
        }
        break;
      }
      case -1768135984: {
        if(tag.equals("layout/guide_card_simple_horizontal_list_item_0")) {
          return R.layout.guide_card_simple_horizontal_list_item;
        }
        break;
      }
      case -1706750856: {
        if(tag.equals("layout/quick_links_layout_0")) {
          return R.layout.quick_links_layout;
        }
        break;
      }
      case -1192578640: {
        if(tag.equals("layout/login_prompt_0")) {
          return R.layout.login_prompt;
        }
        break;
      }
      case -1123125392: {
        if(tag.equals("layout/view_me_header_0")) {
          return R.layout.view_me_header;
        }
        break;
      }
      case -1068073079: {
        if(tag.equals("layout/guide_card_simple_text_button_content_0")) {
          return R.layout.guide_card_simple_text_button_content;
        }
        break;
      }
      case -968293473: {
        if(tag.equals("layout/view_person_carousel_horizontal_0")) {
          return R.layout.view_person_carousel_horizontal;
        }
        break;
      }
      case -903661816: {
        if(tag.equals("layout/guide_card_schedule_action_0")) {
          return R.layout.guide_card_schedule_action;
        }
        break;
      }
      case -753207042: {
        if(tag.equals("layout/guide_card_simple_text_content_0")) {
          return R.layout.guide_card_simple_text_content;
        }
        break;
      }
      case -695689042: {
        if(tag.equals("layout/attendee_chip_layout_0")) {
          return R.layout.attendee_chip_layout;
        }
        break;
      }
      case -658789542: {
        if(tag.equals("layout/attendees_list_item_0")) {
          return R.layout.attendees_list_item;
        }
        break;
      }
      case -564931385: {
        if(tag.equals("layout/list_item_my_contact_pending_contact_0")) {
          return R.layout.list_item_my_contact_pending_contact;
        }
        break;
      }
      case -491699396: {
        if(tag.equals("layout/appointment_detail_row_attendees_0")) {
          return R.layout.appointment_detail_row_attendees;
        }
        break;
      }
      case -409435763: {
        if(tag.equals("layout/event_countdown_unit_0")) {
          return R.layout.event_countdown_unit;
        }
        break;
      }
      case -209148352: {
        if(tag.equals("layout/guide_card_featured_sponsors_item_0")) {
          return R.layout.guide_card_featured_sponsors_item;
        }
        break;
      }
      case -176658772: {
        if(tag.equals("layout/attendee_picker_layout_0")) {
          return R.layout.attendee_picker_layout;
        }
        break;
      }
      case -162855774: {
        if(tag.equals("layout/guide_card_simple_vertical_list_item_0")) {
          return R.layout.guide_card_simple_vertical_list_item;
        }
        break;
      }
      // From here the hash values are positive; the order of cases does not change the result.
      case 134691045: {
        if(tag.equals("layout/guide_card_person_base_0")) {
          return R.layout.guide_card_person_base;
        }
        break;
      }
      case 318304666: {
        if(tag.equals("layout/view_launch_button_0")) {
          return R.layout.view_launch_button;
        }
        break;
      }
      case 340833632: {
        if(tag.equals("layout/social_post_photo_fragment_0")) {
          return R.layout.social_post_photo_fragment;
        }
        break;
      }
      case 510234400: {
        if(tag.equals("layout/more_list_item_0")) {
          return R.layout.more_list_item;
        }
        break;
      }
      case 670358451: {
        if(tag.equals("layout/event_countdown_layout_0")) {
          return R.layout.event_countdown_layout;
        }
        break;
      }
      case 797183689: {
        if(tag.equals("layout/view_appointment_detail_main_section_0")) {
          return R.layout.view_appointment_detail_main_section;
        }
        break;
      }
      case 812398883: {
        if(tag.equals("layout/guide_card_schedule_base_0")) {
          return R.layout.guide_card_schedule_base;
        }
        break;
      }
      case 888225869: {
        if(tag.equals("layout/guide_card_contact_vertical_0")) {
          return R.layout.guide_card_contact_vertical;
        }
        break;
      }
      case 1092377065: {
        if(tag.equals("layout/guide_card_base_0")) {
          return R.layout.guide_card_base;
        }
        break;
      }
      case 1128489507: {
        if(tag.equals("layout/me_list_item_0")) {
          return R.layout.me_list_item;
        }
        break;
      }
      case 1303765389: {
        if(tag.equals("layout/guide_card_simple_text_action_content_0")) {
          return R.layout.guide_card_simple_text_action_content;
        }
        break;
      }
      case 1908652978: {
        if(tag.equals("layout/social_post_activity_0")) {
          return R.layout.social_post_activity;
        }
        break;
      }
      case 1961371950: {
        if(tag.equals("layout/dialog_edit_custom_schedule_event_0")) {
          return R.layout.dialog_edit_custom_schedule_event;
        }
        break;
      }
      case 2001704987: {
        if(tag.equals("layout/invitations_list_item_0")) {
          return R.layout.invitations_list_item;
        }
        break;
      }
    }
    // 0 matches the "missing" value of the static table, so passing this result to getDataBinder
    // returns null.
    return 0;
  }
}
