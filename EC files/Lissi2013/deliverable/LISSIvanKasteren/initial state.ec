HoldsAt(DoorClosed(HallBedroom),0).
HoldsAt(DoorClosed(HallBathroom),0).
HoldsAt(DoorClosed(HallToilet),0).
