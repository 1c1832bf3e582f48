; %%% Monitoring domain: a person, the three doors of the hall, alerts and the system phases.
; %%% The monitoring service (MonitorService) feeds the event manager's events through it.

; %%%% Sorts
sort: person(Ned).
sort: door(HallBedroom,HallBathroom,HallToilet).
sort: activity(TakeShower,Sleep).
sort: alert(NoActivity).
sort: scope(all).
sort: component(DS).
sort: phase(Perceive,Deliberate,Act).
sort: action(EnterBathroom,TurnOnShower).

; %%%% Fluents
fluent: DoorClosed(door).
fluent: PossActivity(person,activity,person,number).
fluent: PossActivityEndTime(person,activity,number).
fluent: RecActivityStartTime(person,activity,component,number).
fluent: RecActivityEndTime(person,activity,component,number).
fluent: ActiveAlert(alert,number,number).

; %%%% Events
event: DoorOpens(person,door,number).
event: TriggerAlert(alert,number,number).
event: ResetAlert(alert,scope,number).
event: ChangeSystemPhaseTo(phase).
event: UpdateActivityConf(person,activity,number,component,number).
event: ExpectedAction(component,action).
event: Do_NotifyCaregiver(alert).

; %%%% Doors
Terminates(DoorOpens(?p,?d,?time),DoorClosed(?d),?t).
; entering the bathroom: a shower may start
Initiates(DoorOpens(?p,HallBathroom,?time),PossActivity(?p,TakeShower,?p,1),?t).
Initiates(DoorOpens(?p,HallBathroom,?time),RecActivityStartTime(?p,TakeShower,DS,?time),?t).
HoldsAt(PossActivity(?p,Sleep,?q,?n),?t) => Terminates(DoorOpens(?p,HallBathroom,?time),PossActivity(?p,Sleep,?q,?n),?t).
; from the bathroom to the toilet: the shower ends
HoldsAt(PossActivity(?p,TakeShower,?q,?n),?t) => Initiates(DoorOpens(?p,HallToilet,?time),PossActivityEndTime(?p,TakeShower,?time),?t).
HoldsAt(PossActivity(?p,TakeShower,?q,?n),?t) => Initiates(DoorOpens(?p,HallToilet,?time),RecActivityEndTime(?p,TakeShower,DS,?time),?t).
; back to the bedroom: sleep may start, the shower is over
Initiates(DoorOpens(?p,HallBedroom,?time),PossActivity(?p,Sleep,?p,2),?t).
HoldsAt(PossActivity(?p,TakeShower,?q,?n),?t) => Terminates(DoorOpens(?p,HallBedroom,?time),PossActivity(?p,TakeShower,?q,?n),?t).
HoldsAt(PossActivityEndTime(?p,?a,?end),?t) => Terminates(DoorOpens(?p,HallBedroom,?time),PossActivityEndTime(?p,?a,?end),?t).

; %%%% Alerts
Initiates(TriggerAlert(?a,?start,?end),ActiveAlert(?a,?start,?end),?t).
HoldsAt(ActiveAlert(?a,?start,?end),?t) => Terminates(ResetAlert(?a,all,?n),ActiveAlert(?a,?start,?end),?t).
; act phase: an active alert notifies the caregiver
Happens(ChangeSystemPhaseTo(Act),?t) ^ HoldsAt(ActiveAlert(?a,?start,?end),?t) => Happens(Do_NotifyCaregiver(?a),?t).

; %%%% Initial state, as the event manager reported it
batch: <Lissi2013/deliverable/LISSIvanKasteren/initial state.ec>.
