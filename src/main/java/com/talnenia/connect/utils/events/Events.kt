package com.talnenia.connect.utils.events

/** Posted on the EventBus when the user asks for the next practice question. */
class NextQueEvent

/** Posted on the EventBus when an answer is submitted, to stop the question timer. */
class PauseTimer
