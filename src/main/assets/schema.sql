CREATE TABLE app (id TEXT PRIMARY KEY, androidversion TEXT, privacyurl TEXT);
CREATE TABLE events (id TEXT PRIMARY KEY, name TEXT, timestamp TEXT, datefrom TEXT, dateto TEXT, venueid TEXT,
  thumblogo TEXT, launcherview TEXT, androiddigitalpass TEXT, permissions TEXT DEFAULT 'public', status TEXT,
  accessmode TEXT DEFAULT 'public', allowshare TEXT, webappurl TEXT, dateformat TEXT);
CREATE TABLE launchers (id TEXT PRIMARY KEY, eventid TEXT, parentid TEXT, title TEXT, icon TEXT, moduletypeid TEXT,
  order_value TEXT, loginrequired TEXT DEFAULT '0', hidden TEXT DEFAULT '0', mobileurl TEXT, groupid TEXT, description TEXT,
  splashscreenurl TEXT);
CREATE TABLE translations (eventid TEXT, term TEXT, value TEXT, PRIMARY KEY (eventid, term));
CREATE TABLE appearance (appid TEXT, controlname TEXT, value TEXT, PRIMARY KEY (appid, controlname));
CREATE TABLE eventappearance (eventid TEXT, controlname TEXT, value TEXT, PRIMARY KEY (eventid, controlname));
CREATE TABLE ad (id TEXT PRIMARY KEY, eventid TEXT, time TEXT, duration TEXT, image TEXT, image_ipad TEXT, website TEXT, path TEXT,
  logged_this_session TEXT DEFAULT '0');
CREATE TABLE checkinsettings (eventid TEXT PRIMARY KEY, disableeventcheckin TEXT, disablecheckout TEXT, checkintype TEXT,
  cameratype TEXT);
CREATE TABLE checkins (id TEXT PRIMARY KEY, eventid TEXT, attendeeid TEXT, parenttype TEXT, parentid TEXT, time TEXT, action TEXT,
  deleted TEXT DEFAULT '0', synced TEXT DEFAULT '1');
CREATE TABLE checkincount (eventid TEXT, parenttype TEXT, parentid TEXT, total TEXT, checkedin TEXT, checkedout TEXT,
  PRIMARY KEY (eventid, parenttype, parentid));
CREATE TABLE push (id TEXT PRIMARY KEY, eventid TEXT, read TEXT DEFAULT '0');
CREATE TABLE messages (id TEXT PRIMARY KEY, eventid TEXT, appid TEXT, userid TEXT, read TEXT DEFAULT '0', deleted TEXT DEFAULT '0',
  timestampcreated TEXT, title TEXT, description TEXT, name TEXT, senderusername TEXT, meetingconfirmed TEXT);
CREATE TABLE leads (id TEXT PRIMARY KEY, eventid TEXT, synced TEXT DEFAULT '1');
CREATE TABLE venues (id TEXT PRIMARY KEY, name TEXT);
CREATE TABLE map (id TEXT PRIMARY KEY, eventid TEXT, parentId TEXT, title TEXT, imageurl TEXT, width TEXT, height TEXT, x TEXT, y TEXT);
CREATE TABLE mapv2 (id TEXT PRIMARY KEY, eventid TEXT, mapid TEXT, zoomlevel TEXT, imageurl TEXT);
CREATE TABLE indoor_routing_points (id TEXT PRIMARY KEY, eventid TEXT, mapid TEXT, x TEXT, y TEXT);
CREATE TABLE indoor_routing_paths (id TEXT PRIMARY KEY, eventid TEXT, startpointid TEXT, endpointid TEXT);
CREATE TABLE places (id TEXT PRIMARY KEY, eventid TEXT, title TEXT, addr TEXT, imageurl TEXT, info TEXT, lat TEXT, lng TEXT);
CREATE TABLE notaccessibleevents (id TEXT PRIMARY KEY);
CREATE TABLE logscores (adid TEXT, path TEXT PRIMARY KEY, score TEXT);
CREATE TABLE messagingsettings (eventid TEXT, conversationid TEXT PRIMARY KEY, enablechat TEXT, is_video_chat_enabled TEXT);
CREATE TABLE conversationmessage (conversationid TEXT, senderid TEXT, timestamp TEXT, eventid TEXT, isdeleted TEXT DEFAULT '0',
  isnotification TEXT DEFAULT '0', read TEXT DEFAULT '0', messagebody TEXT, messagepayload TEXT, imageurl TEXT, name TEXT,
  isvideocallstatusmsg TEXT DEFAULT '0', PRIMARY KEY (conversationid, senderid, timestamp));
CREATE TABLE news (id TEXT PRIMARY KEY, eventid TEXT, title TEXT, txt TEXT, image TEXT, datum TEXT, loggingPath TEXT);
CREATE TABLE social (eventid TEXT PRIMARY KEY, twitter TEXT, twithash TEXT, facebookurl TEXT, instagramurl TEXT);
CREATE TABLE myprofilesettings (eventid TEXT PRIMARY KEY, showbarcode TEXT, hideattendeesinterests TEXT, hideattendeestatus TEXT,
  traveldetailsenabled TEXT, alloweditprofile TEXT);
CREATE TABLE interests (id TEXT PRIMARY KEY, eventid TEXT, registrantid TEXT, name TEXT, isdeleted TEXT DEFAULT '0');
CREATE TABLE mood (id TEXT PRIMARY KEY, eventid TEXT, registrantid TEXT, name TEXT, isdeleted TEXT DEFAULT '0');
CREATE TABLE registrantmetavalue (id TEXT PRIMARY KEY, eventid TEXT, registrantid TEXT, name TEXT, value TEXT);
CREATE TABLE traveldetails (id TEXT PRIMARY KEY, registrantid TEXT, traveltype TEXT, flighttype TEXT, name TEXT, description TEXT,
  checkinfromdatetime TEXT, checkouttodatetime TEXT, arrivaldatetime TEXT, departuredatetime TEXT, flightorigin TEXT,
  flightdestination TEXT, airline TEXT, flightnumber TEXT, sortorder TEXT, isdeleted TEXT DEFAULT '0');
CREATE TABLE languages (appid TEXT, language TEXT, PRIMARY KEY (appid, language));
CREATE TABLE eventlanguages (eventid TEXT, language TEXT, PRIMARY KEY (eventid, language));
CREATE TABLE velrino (launcherid TEXT PRIMARY KEY, eventid TEXT, congratulationsurl TEXT, congratulationstext TEXT);
CREATE TABLE groups (id TEXT PRIMARY KEY, eventid TEXT, parentid TEXT, name TEXT, imageurl TEXT, order_value TEXT);
CREATE TABLE groupitems (groupid TEXT, itemid TEXT, itemtable TEXT, eventid TEXT, PRIMARY KEY (groupid, itemid));
CREATE TABLE catalog (id TEXT PRIMARY KEY, eventid TEXT, name TEXT, type TEXT, order_value TEXT);
CREATE TABLE metavalues (id TEXT PRIMARY KEY, eventid TEXT, parentType TEXT, parentId TEXT, name TEXT, value TEXT, type TEXT);
CREATE TABLE scavengerhuntscan (appid TEXT, eventid TEXT, userid TEXT, email TEXT, catalogid TEXT, timestamplastupdate TEXT);
CREATE TABLE votingpollquestions (id TEXT PRIMARY KEY, votingpollid TEXT, eventid TEXT, question TEXT);
CREATE TABLE ratings (type TEXT, itemid TEXT, eventid TEXT, rating TEXT, review TEXT, PRIMARY KEY (type, itemid));
CREATE TABLE sessions (id TEXT PRIMARY KEY, eventid TEXT, name TEXT, startdate TEXT, starttime TEXT, endtime TEXT, location TEXT,
  locationid TEXT, meeting TEXT DEFAULT '0', allowQandA TEXT, allowSessionRating TEXT, allowsessionreview TEXT,
  enddate TEXT, date TEXT, sessiongroupid TEXT, registrationrequired TEXT, isclosed TEXT, isfull TEXT, xpos TEXT, ypos TEXT);
CREATE TABLE sessiongroups (id TEXT PRIMARY KEY, eventid TEXT, name TEXT, order_value TEXT);
CREATE TABLE tagsv2 (itemid TEXT, itemtype TEXT, tag TEXT, eventid TEXT, PRIMARY KEY (itemid, itemtype, tag));
CREATE TABLE premium (tableId TEXT, tablename TEXT, title TEXT, eventid TEXT, PRIMARY KEY (tableId, tablename));
CREATE TABLE speakers (id TEXT PRIMARY KEY, eventid TEXT, firstname TEXT, name TEXT, company TEXT, imageurl TEXT, registrantid TEXT,
  allowQandA TEXT);
CREATE TABLE speaker_session (speakerid TEXT, sessionid TEXT, eventid TEXT, PRIMARY KEY (speakerid, sessionid));
CREATE TABLE persprog (id TEXT PRIMARY KEY, eventid TEXT, registrantid TEXT, sessionid TEXT, bravanoid TEXT, catalogid TEXT,
  mandatory TEXT DEFAULT '0', attendeeid TEXT, meetingrole TEXT, meetingstatus TEXT, comment TEXT);
CREATE TABLE confbag (id TEXT PRIMARY KEY, eventid TEXT, itemtable TEXT, tableid TEXT, documentlink TEXT);
CREATE TABLE personalsettings (eventid TEXT PRIMARY KEY, myagendareadonly TEXT DEFAULT '0');
CREATE TABLE personal (id TEXT PRIMARY KEY, eventid TEXT, registrantid TEXT, type TEXT, tableid TEXT, table_value TEXT,
  deleted TEXT DEFAULT '0', synced TEXT DEFAULT '1', extra TEXT);
CREATE TABLE locations (id TEXT PRIMARY KEY, eventid TEXT, name TEXT);
CREATE TABLE questionsettings (eventid TEXT PRIMARY KEY, disableaskaquestionforspeakers TEXT);
CREATE TABLE ratingsnreviewssettings (eventid TEXT PRIMARY KEY, allowsessionratings TEXT, allowsessionreviews TEXT,
  allowspeakerratings TEXT, allowspeakerreviews TEXT);
CREATE TABLE question (id TEXT PRIMARY KEY, eventid TEXT, question_registrantid TEXT, question_speakerid TEXT, question_sessionid TEXT, question_anonymous TEXT,
  question_askedbyname TEXT, question_askedbycompany TEXT, question_description TEXT, question_answer TEXT, question_isanswered TEXT);
CREATE TABLE registrant (id TEXT PRIMARY KEY, eventid TEXT, firstname TEXT, name TEXT, imageurl TEXT, company TEXT, external_id TEXT, scancode TEXT,
  isdeleted TEXT DEFAULT '0', function TEXT, email TEXT, phonenr TEXT, isdiscoverable TEXT);
CREATE TABLE attendees (id TEXT PRIMARY KEY, eventid TEXT, firstname TEXT, name TEXT, imageurl TEXT, function TEXT, company TEXT,
  description TEXT, email TEXT, phonenr TEXT, linkedin TEXT, twitter TEXT, facebook TEXT, country TEXT, address TEXT, registrantid TEXT,
  allowmessaging TEXT, visibleinchat TEXT);
CREATE TABLE bravano (id TEXT PRIMARY KEY, eventid TEXT, name TEXT, booth TEXT, imageurl TEXT, order_value TEXT, mapid TEXT,
  x1 TEXT, y1 TEXT);
CREATE TABLE tmp_registrant (id TEXT PRIMARY KEY, eventid TEXT, firstname TEXT, name TEXT, imageurl TEXT, company TEXT,
  scancode TEXT, visibleinchat TEXT,
  isdeleted TEXT DEFAULT '0');
CREATE TABLE conversation (id TEXT PRIMARY KEY, eventid TEXT, name TEXT, public TEXT, allowreply TEXT, muted TEXT DEFAULT '0',
  fromorganizer TEXT, one_on_one_registrant_id TEXT, pubnubchannelid TEXT, imageurl TEXT, lastmessage TEXT,
  lastmessageauthor TEXT, lastmessagedate TEXT, unreadcount TEXT DEFAULT '0');
CREATE TABLE conversationparticipant (conversationid TEXT, registrantid TEXT, status TEXT, PRIMARY KEY (conversationid, registrantid));
CREATE TABLE forms (id TEXT PRIMARY KEY, eventid TEXT, launcherid TEXT, linkedobjectid TEXT, allowanonymoussubmissions TEXT,
  submissionbuttonlabel TEXT, submissionconfirmationtext TEXT);
CREATE TABLE formscreens (id TEXT PRIMARY KEY, formid TEXT, order_value TEXT, title TEXT);
CREATE TABLE formfields (id TEXT PRIMARY KEY, formscreenid TEXT, order_value TEXT, formfieldtypeid TEXT, label TEXT, required TEXT,
  sticky TEXT, placeholder TEXT, defaultvalue TEXT, fontsize TEXT);
CREATE TABLE formfieldoptions (id TEXT PRIMARY KEY, formfieldid TEXT, value TEXT, name TEXT, sortorder TEXT, isotheroption TEXT,
  formflow_nextscreenid TEXT);
CREATE TABLE offlinerequests (id INTEGER PRIMARY KEY AUTOINCREMENT, method TEXT, params TEXT, synced TEXT DEFAULT '0');
CREATE TABLE networkingSettings (eventid TEXT PRIMARY KEY, showchatondetail TEXT, showemailondetail TEXT, showinterests TEXT,
  defaultdiscoverable TEXT);
CREATE TABLE contacts (id TEXT, eventid TEXT, status TEXT, requestid TEXT, registrantid TEXT, dateconnected TEXT, PRIMARY KEY (id, eventid));
CREATE TABLE tmp_contacts (id TEXT PRIMARY KEY, status TEXT);
CREATE TABLE note (id TEXT PRIMARY KEY, guid TEXT, type TEXT, typeid TEXT, title TEXT, text TEXT, moduletypeid TEXT, eventid TEXT);
