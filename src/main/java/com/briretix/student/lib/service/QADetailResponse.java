/*
 * Holds the list of QADetailEntity answers that one message carries, as a Serializable response
 * object.
 */
package com.briretix.student.lib.service;

import com.briretix.student.lib.model.QADetailEntity;

import java.io.Serializable;
import java.util.List;

/**
 * get_qa_detail 广播携带的回答列表
 */
public class QADetailResponse implements Serializable {
    public List<QADetailEntity> qaDetailList;
}
