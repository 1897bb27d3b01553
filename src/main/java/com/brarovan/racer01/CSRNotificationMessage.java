/*
 * Lists twelve message kinds as constants that carry no behaviour of their own.
 */
package com.brarovan.racer01;

public enum CSRNotificationMessage {
    UPDATE
    , REMOVE
    , ADD
    , REMOVE_NUMBER
    , CLEAR_ALL
    , REPLACE
    , NOTIFY
    , PRUNE
    , PRUNE_GROUP
    , LOG
    , JSON
    , NONE;
}
