; Discrete Event Calculus axioms over the EC facts that the generated rules produce.
; Both modules run while the Time fact still says t and derive timepoint t+1.

; --------------------------------------------------------------------------------
; EVENTCALC: every timepoint keeps its own HoldsAt and ReleasedAt facts
; --------------------------------------------------------------------------------
(defmodule EVENTCALC)

; an initiated fluent holds at the next timepoint
(defrule EVENTCALC::Initiated
	(Time (timepoint ?t))
	(EC (predicate Initiates) (epistemic no) (posLtrs ?f) (time ?t))
	=>
	(assert (EC (predicate HoldsAt) (epistemic no) (posLtrs ?f) (time (+ ?t 1)))))

; a fluent that holds keeps holding unless it is terminated, released, or released at t+1
(defrule EVENTCALC::Persists
	(Time (timepoint ?t))
	(EC (predicate HoldsAt) (epistemic no) (posLtrs ?f) (negLtrs ) (time ?t))
	(not (EC (predicate Terminates) (epistemic no) (posLtrs ?f) (time ?t)))
	(not (EC (predicate Releases) (epistemic no) (posLtrs ?f) (time ?t)))
	(not (EC (predicate ReleasedAt) (epistemic no) (posLtrs ?f) (time ?r&:(or (= ?r ?t) (= ?r (+ ?t 1))))))
	=>
	(assert (EC (predicate HoldsAt) (epistemic no) (posLtrs ?f) (time (+ ?t 1)))))

; a released fluent is released at the next timepoint
(defrule EVENTCALC::Released
	(Time (timepoint ?t))
	(EC (predicate Releases) (epistemic no) (posLtrs ?f) (time ?t))
	=>
	(assert (EC (predicate ReleasedAt) (epistemic no) (posLtrs ?f) (time (+ ?t 1)))))

; and stays released until it is initiated or terminated
(defrule EVENTCALC::StaysReleased
	(Time (timepoint ?t))
	(EC (predicate ReleasedAt) (epistemic no) (posLtrs ?f) (time ?t))
	(not (EC (predicate Initiates) (epistemic no) (posLtrs ?f) (time ?t)))
	(not (EC (predicate Terminates) (epistemic no) (posLtrs ?f) (time ?t)))
	=>
	(assert (EC (predicate ReleasedAt) (epistemic no) (posLtrs ?f) (time (+ ?t 1)))))

; --------------------------------------------------------------------------------
; EVENTCALC_DESTRUCT: the current HoldsAt facts are parked at time -1
; --------------------------------------------------------------------------------
(defmodule EVENTCALC_DESTRUCT)

(defrule EVENTCALC_DESTRUCT::Initiated
	(Time (timepoint ?t))
	(EC (predicate Initiates) (epistemic no) (posLtrs ?f) (time ?t))
	=>
	(assert (EC (predicate HoldsAt) (epistemic no) (posLtrs ?f) (time -1))))

(defrule EVENTCALC_DESTRUCT::TerminatedOrReleased
	(Time (timepoint ?t))
	(EC (predicate ?p&:(or (eq ?p Terminates) (eq ?p Releases))) (epistemic no) (posLtrs ?f) (time ?t))
	?holds <- (EC (predicate HoldsAt) (epistemic no) (posLtrs ?f) (time -1))
	=>
	(retract ?holds))

(defrule EVENTCALC_DESTRUCT::Released
	(Time (timepoint ?t))
	(EC (predicate Releases) (epistemic no) (posLtrs ?f) (time ?t))
	=>
	(assert (EC (predicate ReleasedAt) (epistemic no) (posLtrs ?f) (time (+ ?t 1)))))

(defrule EVENTCALC_DESTRUCT::StaysReleased
	(Time (timepoint ?t))
	(EC (predicate ReleasedAt) (epistemic no) (posLtrs ?f) (time ?t))
	(not (EC (predicate Initiates) (epistemic no) (posLtrs ?f) (time ?t)))
	(not (EC (predicate Terminates) (epistemic no) (posLtrs ?f) (time ?t)))
	=>
	(assert (EC (predicate ReleasedAt) (epistemic no) (posLtrs ?f) (time (+ ?t 1)))))
