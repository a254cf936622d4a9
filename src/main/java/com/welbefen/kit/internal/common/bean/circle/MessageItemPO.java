/*
 * Holds one message as received, plus typed views of its attachments. Most setters that take an
 * Object accept either a fastjson JSONObject, which the target bean's mapToBean turns into a new
 * instance, or an already built bean, which is kept as is; null or any other type leaves the field
 * unchanged. updateAttachments clears the file list and passes each attachment object to
 * parseAttach. parseAttach either appends to that list or fills one typed attachment field, chosen
 * by the object's "type" and this message's app_type. Because parseAttach reads app_type and
 * sender_id, both should be set before updateAttachments runs.
 */
package com.welbefen.kit.internal.common.bean.circle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.bean.AbstractPO;

import java.util.ArrayList;

public class MessageItemPO extends AbstractPO {

	private static final long serialVersionUID = -2221991854675714998L;

	private int id;

	private int sender_id;

	private int group_id;

	private String conversation_id;

	private String replied_to_id;

	/**
	 * Source for repliedToType and repliedToId, which setReplied_to_objects fills from the first
	 * entry and which have no setters of their own.
	 */
	private JSONArray replied_to_objects;

	private String repliedToType;

	private int repliedToId;

	private String type;

	private String created_at;

	private WBTextBodyPO body;

	private String shared_message_id;

	private boolean deleted;

	private boolean direct;

	private int thread_id;

	private String app_type;

	private boolean system;

	private MessageAttributePO bookmarked_by;

	private MessageAttributePO liked_by;

	private MessageAttributePO dis_liked_by;

	/**
	 * Starts true, so a message counts as forwardable unless setForwardable(false) is called.
	 */
	private boolean forwardable = true;

	/**
	 * Holds file attachments, either handed over whole by setAttachments or rebuilt by
	 * updateAttachments and parseAttach.
	 */
	private ArrayList<WBNormalMessageAttachmentPO> attachments;

	private String formatedUpdateTime;

	/**
	 * Receives whatever setAttachments gets that is not an ArrayList, including null.
	 */
	private Object attac;

	private WBTaskAttachmentPO taskVO;

	private GraphAttachmentPO graphVO;

	private ActivityAttachmentPO activityVO;

	private WBQuestionAttachmentPO questionVO;

	private WBVoteAttachmentPO voteVO; // 投票

	private WBWebAttachmentPO webVO;

	private AnnouceAttachmentPO annouceVO; // 公告

    private JSONObject from_app;
    private int state;

    public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSender_id() {
		return sender_id;
	}

	public void setSender_id(int sender_id) {
		this.sender_id = sender_id;
	}

	public int getGroup_id() {
		return group_id;
	}

	public void setGroup_id(int group_id) {
		this.group_id = group_id;
	}

	public String getConversation_id() {
		return conversation_id;
	}

	public void setConversation_id(String conversation_id) {
		this.conversation_id = conversation_id;
	}

	public String getReplied_to_id() {
		return replied_to_id;
	}

	public void setReplied_to_id(String replied_to_id) {
		this.replied_to_id = replied_to_id;
	}

	public JSONArray getReplied_to_objects() {
		return replied_to_objects;
	}

	/**
	 * The array must not be null, because size() is called on it. An empty array keeps the stored
	 * array but leaves repliedToType and repliedToId at their earlier values. For example,
	 * [{"type":"message","id":42}] gives repliedToType "message" and repliedToId 42; a missing
	 * "id" gives 0 through getIntValue.
	 */
	public void setReplied_to_objects(JSONArray replied_to_objects) {
		this.replied_to_objects = replied_to_objects;
		if (replied_to_objects.size() > 0) {
			JSONObject jobj = replied_to_objects.getJSONObject(0);
			repliedToType = jobj.getString("type");
			repliedToId = jobj.getIntValue("id");
		}
	}

	public String getRepliedToType() {
		return repliedToType;
	}

	public int getRepliedToId() {
		return repliedToId;
	}

	public String getApp_type() {
		return app_type;
	}

	public void setApp_type(String app_type) {
		this.app_type = app_type;
	}

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	public boolean isDirect() {
		return direct;
	}

	public void setDirect(boolean direct) {
		this.direct = direct;
	}

	public String getCreated_at() {
		return created_at;
	}

	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}

	public String getShared_message_id() {
		return shared_message_id;
	}

	public void setShared_message_id(String shared_message_id) {
		this.shared_message_id = shared_message_id;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getThread_id() {
		return thread_id;
	}

	public void setThread_id(int thread_id) {
		this.thread_id = thread_id;
	}

	public WBTextBodyPO getBody() {
		return body;
	}

	/**
	 * A JSONObject is mapped into a fresh WBTextBodyPO; a WBTextBodyPO is stored as is. Null or
	 * any other type is ignored, so an earlier body stays.
	 */
	public void setBody(Object object) {
		if (object != null && object instanceof JSONObject) {
			this.body = (WBTextBodyPO) new WBTextBodyPO().mapToBean(object);
		} else if (object != null && object instanceof WBTextBodyPO) {
			this.body = (WBTextBodyPO) object;
        }
    }

	public MessageAttributePO getBookmarked_by() {
		return bookmarked_by;
	}

	/**
	 * Same conversion rule as setBody, for a MessageAttributePO; setLiked_by and setDis_liked_by
	 * below follow it too.
	 */
	public void setBookmarked_by(Object object) {
		if (object != null && object instanceof JSONObject) {
			this.bookmarked_by = (MessageAttributePO) new MessageAttributePO().mapToBean(object);
		} else if (object != null && object instanceof MessageAttributePO) {
			this.bookmarked_by = (MessageAttributePO) object;
        }
    }

	public MessageAttributePO getLiked_by() {
		return liked_by;
	}

	public void setLiked_by(Object object) {
		if (object != null && object instanceof JSONObject) {
			this.liked_by = (MessageAttributePO) new MessageAttributePO().mapToBean(object);
		} else if (object != null && object instanceof MessageAttributePO) {
			this.liked_by = (MessageAttributePO) object;
        }
    }

	public MessageAttributePO getDis_liked_by() {
		return dis_liked_by;
	}

	public void setDis_liked_by(Object object) {
		if (object != null && object instanceof JSONObject) {
			this.dis_liked_by = (MessageAttributePO) new MessageAttributePO().mapToBean(object);
		} else if (object != null && object instanceof MessageAttributePO) {
			this.dis_liked_by = (MessageAttributePO) object;
        }
    }

	public boolean isForwardable() {
		return forwardable;
	}

	public void setForwardable(boolean forwardable) {
		this.forwardable = forwardable;
	}

	public ArrayList<WBNormalMessageAttachmentPO> getAttachments() {
		return this.attachments;
	}

	public Object getAttac() {
		return attac;
	}

	/**
	 * An ArrayList is stored without checking its element types. Anything else, including null,
	 * goes to attac and leaves attachments unchanged. A fastjson JSONArray is a List but not an
	 * ArrayList, so it also ends up in attac.
	 */
	public void setAttachments(Object object) {
		if (object != null && object instanceof ArrayList) {
			this.attachments = (ArrayList<WBNormalMessageAttachmentPO>) object;
		} else {
			this.attac = object;
        }
    }

	public String getFormatedUpdateTime() {
		return formatedUpdateTime;
	}

	public void setFormatedUpdateTime(String formatedUpdateTime) {
		this.formatedUpdateTime = formatedUpdateTime;
	}

	public WBTaskAttachmentPO getTaskVO() {
		return taskVO;
	}

	/**
	 * This and each typed attachment setter below map a JSONObject into a new bean, keep a bean of
	 * the right class, and ignore anything else.
	 */
	public void setTaskVO(Object object) {
		if (object != null && object instanceof JSONObject) {
			this.taskVO = (WBTaskAttachmentPO) new WBTaskAttachmentPO().mapToBean(object);
		} else if (object != null && object instanceof WBTaskAttachmentPO) {
			this.taskVO = (WBTaskAttachmentPO) object;
        }
    }

	public GraphAttachmentPO getGraphVO() {
		return graphVO;
	}

	public void setGraphVO(Object object) {
		if (object != null && object instanceof JSONObject) {
			this.graphVO = (GraphAttachmentPO) new GraphAttachmentPO().mapToBean(object);
		} else if (object != null && object instanceof GraphAttachmentPO) {
			this.graphVO = (GraphAttachmentPO) object;
        }
    }

	public ActivityAttachmentPO getActivityVO() {
		return activityVO;
	}

	public void setActivityVO(Object object) {
		if (object != null && object instanceof JSONObject) {
			this.activityVO = (ActivityAttachmentPO) new ActivityAttachmentPO().mapToBean(object);
		} else if (object != null && object instanceof ActivityAttachmentPO) {
			this.activityVO = (ActivityAttachmentPO) object;
        }
    }

	public WBQuestionAttachmentPO getQuestionVO() {
		return questionVO;
	}

	public void setQuestionVO(Object object) {
		if (object != null && object instanceof JSONObject) {
			this.questionVO = (WBQuestionAttachmentPO) new WBQuestionAttachmentPO().mapToBean(object);
		} else if (object != null && object instanceof WBQuestionAttachmentPO) {
			this.questionVO = (WBQuestionAttachmentPO) object;
        }
    }

	public WBVoteAttachmentPO getVoteVO() {
		return voteVO;
	}

	public void setVoteVO(Object object) {
		if (object != null && object instanceof JSONObject) {
			this.voteVO = (WBVoteAttachmentPO) new WBVoteAttachmentPO().mapToBean(object);
		} else if (object != null && object instanceof WBVoteAttachmentPO) {
			this.voteVO = (WBVoteAttachmentPO) object;
        }
    }

	public WBWebAttachmentPO getWebVO() {
		return webVO;
	}

	public void setWebVO(Object object) {
		if (object != null && object instanceof JSONObject) {
			this.webVO = (WBWebAttachmentPO) new WBWebAttachmentPO().mapToBean(object);
		} else if (object != null && object instanceof WBWebAttachmentPO) {
			this.webVO = (WBWebAttachmentPO) object;
        }
    }

	public AnnouceAttachmentPO getAnnouceVO() {
		return annouceVO;
	}

	public void setAnnouceVO(Object object) {
		if (object != null && object instanceof JSONObject) {
			this.annouceVO = (AnnouceAttachmentPO) new AnnouceAttachmentPO().mapToBean(object);
		} else if (object != null && object instanceof AnnouceAttachmentPO) {
			this.annouceVO = (AnnouceAttachmentPO) object;
        }
    }

	/**
	 * Null does nothing. Otherwise attachments is replaced by a new empty list first, so files
	 * from earlier calls are dropped. The typed fields are not reset and keep earlier values
	 * unless parseAttach overwrites them. A value that is neither a JSONObject nor a JSONArray
	 * leaves an empty list.
	 */
	public void updateAttachments(Object object) {
		if (object != null) {
			this.attachments = new ArrayList<WBNormalMessageAttachmentPO>();
			if (object instanceof JSONObject) {
				this.parseAttach((JSONObject) object);
			} else if (object instanceof JSONArray) {
				JSONArray jarray = (JSONArray) object;
				for (Object obj : jarray) {
					// Each array element must be a JSONObject, or the cast throws
					// ClassCastException partway through, leaving only the entries parsed so far.
					this.parseAttach((JSONObject) obj);
				}
			}
		}
	}

	/**
	 * The "uploaded_file" branch appends to attachments, so that list must be non-null;
	 * updateAttachments ensures this. Example: {"type":"mmodule"} with app_type "poll" fills
	 * voteVO. Types other than the three checked here are skipped without effect.
	 */
	public void parseAttach(JSONObject jobj) {
		if ("uploaded_file".equals(jobj.get("type"))) {
			WBNormalMessageAttachmentPO nomalMessageVO = (WBNormalMessageAttachmentPO) new WBNormalMessageAttachmentPO().mapToBean(jobj);
			// Copies this message's sender_id onto each file attachment, so sender_id must be set
			// before parsing.
			nomalMessageVO.setSender_id(getSender_id());
			this.attachments.add(nomalMessageVO);
		} else if ("mmodule".equals(jobj.get("type"))) {
			// app_type, not the attachment itself, decides the target field. A later "mmodule"
			// entry of the same kind overwrites the earlier one.
			if ("mini_task".equals(app_type)) {
				taskVO = (WBTaskAttachmentPO) new WBTaskAttachmentPO().mapToBean(jobj);
			} else if ("event".equals(app_type)) {
				activityVO = (ActivityAttachmentPO) new ActivityAttachmentPO().mapToBean(jobj);
			} else if ("question".equals(app_type)) {
				questionVO = (WBQuestionAttachmentPO) new WBQuestionAttachmentPO().mapToBean(jobj);
			} else if ("poll".equals(app_type)) {
				voteVO = (WBVoteAttachmentPO) new WBVoteAttachmentPO().mapToBean(jobj);
			} else if ("announcement".equals(app_type)) {
				annouceVO = (AnnouceAttachmentPO) new AnnouceAttachmentPO().mapToBean(jobj);
			} else {
				// Any other app_type, null included, is treated as a web attachment.
				webVO = (WBWebAttachmentPO) new WBWebAttachmentPO().mapToBean(jobj);
			}
		} else if ("share_link".equals(jobj.get("type"))) {
			graphVO = (GraphAttachmentPO) new GraphAttachmentPO().mapToBean(jobj);
		}
	}

	public JSONObject getFrom_app() {
		return from_app;
	}

	public void setFrom_app(JSONObject from_app) {
		this.from_app = from_app;
	}

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
