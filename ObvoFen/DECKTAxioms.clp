; Knowledge axioms of the DECKT option, over the facts that the DECKT_ rules produce.
; (EC (predicate HoldsAt) (epistemic Knows) ...) is a known clause, (epistemic KP) a sensed one:
; the disjunction of the posLtrs and of the negations of the negLtrs.
; Initiates/Terminates facts with (epistemic KP) are the possible effects of their event on knowledge.

(defmodule STATECONSTRT)
(defmodule EVENTCALC)

; sensing: a sensed clause is known at its timepoint
(defrule STATECONSTRT::KnownWhenSensed
	(Time (timepoint ?t))
	(EC (predicate HoldsAt) (epistemic KP) (posLtrs $?p) (negLtrs $?n) (time ?t))
	=>
	(assert (EC (predicate HoldsAt) (epistemic Knows) (posLtrs $?p) (negLtrs $?n) (time ?t))))

; resolution: a known literal and a known clause that holds its negation give the clause
; without that literal at the same timepoint (Knows(~B) and Knows(A v B) give Knows(A))
(defrule STATECONSTRT::KnownClauseResolved
	(Time (timepoint ?t))
	(EC (predicate HoldsAt) (epistemic Knows) (posLtrs $?lp) (negLtrs $?ln) (time ?t))
	(test (= (+ (length$ $?lp) (length$ $?ln)) 1))
	(EC (predicate HoldsAt) (epistemic Knows) (posLtrs $?p) (negLtrs $?n) (time ?t))
	(test (< 0 (+ (length$ (complement$ $?ln $?p)) (length$ (complement$ $?lp $?n))) (+ (length$ $?p) (length$ $?n))))
	=>
	(assert (EC (predicate HoldsAt) (epistemic Knows) (posLtrs (complement$ $?ln $?p)) (negLtrs (complement$ $?lp $?n)) (time ?t))))

; effects: the clause of an Initiates KP fact is known at t+1 when its event happens at t
(defrule EVENTCALC::KnownEffect
	(Time (timepoint ?t))
	(EC (predicate Initiates) (epistemic KP) (event ?e) (posLtrs $?p) (negLtrs $?n) (time ?t))
	(EC (predicate Happens) (event ?e) (time ?t))
	=>
	(assert (EC (predicate HoldsAt) (epistemic Knows) (posLtrs $?p) (negLtrs $?n) (time (+ ?t 1)))))

; persistence: a known clause carries over to t+1 unless an event that happens at t
; terminates one of its literals (Terminates KP holds the literals it makes unknown)
(defrule EVENTCALC::KnownPersists
	(Time (timepoint ?t))
	(EC (predicate HoldsAt) (epistemic Knows) (posLtrs $?p) (negLtrs $?n) (time ?t))
	(not (and (EC (predicate Terminates) (epistemic KP) (event ?e) (posLtrs $?tp) (negLtrs $?tn) (time ?t))
		(EC (predicate Happens) (event ?e) (time ?t))
		(test (or (< (length$ (complement$ $?tp $?p)) (length$ $?p))
			(< (length$ (complement$ $?tn $?n)) (length$ $?n))))))
	=>
	(assert (EC (predicate HoldsAt) (epistemic Knows) (posLtrs $?p) (negLtrs $?n) (time (+ ?t 1)))))
